/*
 * Checks AbstractGlobalTimedFlipChar. Once given a target on the event thread, a char steps
 * through its alphabet, wrapping past the end, until it reaches the target. A target outside the
 * alphabet is reached at once. While the chars step, the board view of a live EventBoardController
 * receives repaint requests. A RepaintManager that only records dirty regions detects those
 * requests, and the real one is restored afterwards.
 */
package fr.fenvavio.ui.eventboard.view.cell;

import static org.junit.jupiter.api.Assertions.*;

import fr.fenvavio.ui.eventboard.controller.EventBoardController;
import fr.fenvavio.ui.eventboard.model.config.EventBoardModel;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GlobalTimerTest {

	/** A caller's flip char: remembers the char it was asked to paint. */
	static class LetterFlipChar extends AbstractGlobalTimedFlipChar {
		/**
		 * The char the base class last asked this subclass to draw.
		 */
		char painted;

		LetterFlipChar(char initial) {
			super(initial);
		}

		@Override
		protected void paintChar(Graphics g, char previousChar, char shownChar, int flapFrame) {
			painted = shownChar;
		}
	}

	@Test
	void flipCharsReachTheirTargetWhileTheBoardIsRefreshed() throws Exception {
		EventBoardModel config = new EventBoardModel();
		config.setNumberOfRows(1);
		EventBoardController controller = new EventBoardController(config);
		AtomicBoolean boardRefreshed = new AtomicBoolean();
		RepaintManager previous = RepaintManager.currentManager(null);
		// Records only whether the controller's view is marked dirty. No painting is done, and the
		// manager in place before is put back in finally.
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (c == controller.getView()) boardRefreshed.set(true);
			}
		});
		try {
			LetterFlipChar wrapping = new LetterFlipChar('X');
			LetterFlipChar outside = new LetterFlipChar('A');
			// A non-zero size so the final paint call reaches paintChar.
			wrapping.setBounds(0, 0, 10, 10);
			SwingUtilities.invokeAndWait(() -> {
				wrapping.setTargetChar('B'); // X, Y, Z, 0-9, space, A, B
				// '#' is outside the alphabet.
				outside.setTargetChar('#');
			});
			boolean[] reached = new boolean[2];
			// Set if, at any poll, the '#' char had arrived while the wrapping one was still
			// stepping.
			boolean outsideFirst = false;
			long deadline = System.currentTimeMillis() + 5000;
			while (!reached[0] && System.currentTimeMillis() < deadline) {
				// Both flags are read on the event thread, where the chars change.
				SwingUtilities.invokeAndWait(() -> {
					reached[0] = wrapping.isReachedChar();
					reached[1] = outside.isReachedChar();
				});
				outsideFirst |= reached[1] && !reached[0];
				Thread.sleep(5);
			}
			assertTrue(reached[0] && reached[1]);
			assertTrue(outsideFirst, "a target outside the alphabet is shown at once, the other one steps");
			assertTrue(boardRefreshed.get());
			wrapping.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).getGraphics());
			// After reaching B the char paints B.
			assertEquals('B', wrapping.painted);
		} finally {
			RepaintManager.setCurrentManager(previous);
			controller.dispose();
		}
	}
}
