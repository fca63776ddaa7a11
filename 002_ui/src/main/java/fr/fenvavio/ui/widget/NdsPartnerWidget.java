/*
 * Polls a server over SSL every five seconds for a summary of one partner and shows it in a Swing
 * widget as a two-column grid of caption and value labels. setRequestId builds the XML request,
 * and until it is called each pass of the polling loop skips the network. Each pass of run() calls
 * tempGetInfos for a reply, then updateInfo parses it into the text and colour fields, then
 * updateUI copies those fields onto the labels on the event thread. The loop runs on a thread from
 * start() or on any plain Thread, and stops through the running flag and the thread identity that
 * testFin checks.
 */
package fr.fenvavio.ui.widget;

import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.common.Xml2Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Affiche l'état des partenaires
 * 
 */
public class NdsPartnerWidget extends Widget implements Runnable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Address and port used by every connection that tempGetInfos opens.
	 */
	private String temp_address="";
	private int temp_port=443;
	/**
	 * Replaced by a new client on each call to tempGetInfos and closed at the end of that call.
	 */
	private SSLClient _sock;
	/**
	 * The polling thread made by start(); testFin ends any other thread running the loop once this
	 * is set.
	 */
	private Thread thread;
	  private boolean running = false ; 
	private static final Logger _log = LoggerFactory.getLogger(NdsPartnerWidget.class);
	
	/**
	 * Empty until setRequestId is called; run() reads it again on every pass, so a new id takes
	 * effect on the next poll.
	 */
	private String _request="";
	private String _description="";
	/**
	 * Written by updateInfo on the polling thread and read later by the event-thread task that
	 * updateUI queues.
	 */
	private String _txdispo="";
	private String _penality="";
	private String _ims="";
	private Color _imsColor=Color.white;
	private String _incident="";
	private Color _incidentColor=Color.white;
	private String _incidentStatus="";
	private Color _incidentStatusColor=Color.white;
	private String _incidentGTR="";
	private Color _incidentGTRColor=Color.white;
	private String _incidentDuration="";
	private Color _incidentDurationColor=Color.white;

	/**
	 * Stays hidden until a poll returns a non-empty reply, and is hidden again on a failed or
	 * invalid poll.
	 */
	private JPanel _ui_insetPanel = new JPanel();
	private JLabel _ui_txdispo = new JLabel("",JLabel.TRAILING);
	private JLabel _ui_penality = new JLabel("",JLabel.TRAILING);
	private JLabel _ui_ims = new JLabel("",JLabel.TRAILING);
	private JLabel _ui_incident = new JLabel("",JLabel.TRAILING);
	private JLabel _ui_incidentStatus = new JLabel("",JLabel.TRAILING);
	private JLabel _ui_incidentGTR = new JLabel("",JLabel.TRAILING);
	private JLabel _ui_incidentDuration = new JLabel("",JLabel.TRAILING);
	private JLabel ui_txdispo_label = new JLabel("Disponibilité : ",JLabel.TRAILING);
	private JLabel ui_penality = new JLabel("Pénalité : ",JLabel.TRAILING);
	private JLabel ui_ims = new JLabel("IMS : ",JLabel.TRAILING);
	private JLabel ui_incident = new JLabel("",JLabel.TRAILING);
	private JLabel ui_incidentStatus = new JLabel("Status : ",JLabel.TRAILING);
	private JLabel ui_incidentGTR = new JLabel("GTR : ",JLabel.TRAILING);
	private JLabel ui_incidentDuration = new JLabel("Durée : ",JLabel.TRAILING);
	
	/**
	 * Constructeur
	 * @param address Adresse du serveur nds
	 * @param port Port du serveur nds
	 */
	public NdsPartnerWidget(String address, int port) {

	    super(5);
	    
	    this.temp_address=address;
	    this.temp_port=port;
	    
		_ui_insetPanel.setVisible(false);
		_ui_insetPanel.setOpaque(false);
		_ui_insetPanel.setBackground(Color.black);
		this.add(_ui_insetPanel);
		// Zero rows and two columns lets the grid grow by one row for each pair of adds, so every
		// add call below must come in pairs.
		_ui_insetPanel.setLayout(new GridLayout(0,2));
		
		ui_txdispo_label.setForeground(Color.white);
		ui_txdispo_label.setLabelFor(_ui_txdispo);
		_ui_txdispo.setForeground(Color.white);
		_ui_txdispo.setHorizontalAlignment(JLabel.CENTER);
		_ui_insetPanel.add(ui_txdispo_label);
		_ui_insetPanel.add(_ui_txdispo);
		
		ui_penality.setForeground(Color.white);
		ui_penality.setLabelFor(_ui_penality);
		_ui_penality.setForeground(Color.white);
		_ui_penality.setHorizontalAlignment(JLabel.CENTER);
		_ui_insetPanel.add(ui_penality);
		_ui_insetPanel.add(_ui_penality);
		
		ui_ims.setForeground(Color.white);
		ui_ims.setLabelFor(_ui_ims);
		_ui_ims.setForeground(Color.white);
		_ui_ims.setHorizontalAlignment(JLabel.CENTER);
		_ui_insetPanel.add(ui_ims);
		_ui_insetPanel.add(_ui_ims);
		
		ui_incident.setForeground(Color.white);
		ui_incident.setLabelFor(_ui_incident);
		_ui_incident.setForeground(Color.white);
		_ui_incident.setHorizontalAlignment(JLabel.CENTER);
		// Here the value label is added first, so it takes the left column and its empty caption
		// takes the right one.
		_ui_insetPanel.add(_ui_incident);
		_ui_insetPanel.add(ui_incident);
		
		
		ui_incidentStatus.setForeground(Color.white);
		ui_incidentStatus.setLabelFor(_ui_incidentStatus);
		_ui_incidentStatus.setForeground(Color.white);
		// The status, GTR and duration values are left-aligned, while the values above them are
		// centred.
		_ui_incidentStatus.setHorizontalAlignment(JLabel.LEFT);
		_ui_insetPanel.add(ui_incidentStatus);
		_ui_insetPanel.add(_ui_incidentStatus);
		
		ui_incidentGTR.setForeground(Color.white);
		ui_incidentGTR.setLabelFor(_ui_incidentGTR);
		_ui_incidentGTR.setForeground(Color.white);
		_ui_incidentGTR.setHorizontalAlignment(JLabel.LEFT);
		_ui_insetPanel.add(ui_incidentGTR);
		_ui_insetPanel.add(_ui_incidentGTR);
		
		ui_incidentDuration.setForeground(Color.white);
		ui_incidentDuration.setLabelFor(_ui_incidentDuration);
		_ui_incidentDuration.setForeground(Color.white);
		_ui_incidentDuration.setHorizontalAlignment(JLabel.LEFT);
		_ui_insetPanel.add(ui_incidentDuration);
		_ui_insetPanel.add(_ui_incidentDuration);
		
	}
	
	/**
	 * Returns the raw reply, or "" when the connection fails, the read gives null or any listed
	 * exception is logged. A new client is made on every call and closed in the finally block,
	 * whatever the outcome.
	 */
	public String tempGetInfos(){
		String retour="";
		_sock= new SSLClient();
		try {
		if(_sock.connect(null,null,null,temp_address, temp_port,1000)){


			_sock.write(_request);
			 // Compression is switched on only around the read of the reply and off again before
			 // the socket is closed.
			 _sock.enableCompression(true) ; 
			retour= _sock.read();
			 _sock.enableCompression(false) ; 
			if(retour==null) retour="";
		} 		}		
		 catch (UnrecoverableKeyException e)		{
				_log.error("Network", e );
		}		catch (KeyManagementException e)		{
					_log.error("Network", e );
		}		catch (KeyStoreException e)		{
					_log.error("Network", e );
		}		catch (NoSuchAlgorithmException e)		{
					_log.error("Network", e );
		}		catch (CertificateException e)		{
					_log.error("Network", e );
		}		catch (FileNotFoundException e)		{
					_log.error("Network", e );
		}		catch (IOException e) 		{
					_log.error("Network", e );
		}finally{
			_sock.close();
		}

		return retour;
	}

	@Override
	public void paintComponent(Graphics g){
		paintNdsWidgetStyle1(g);
	}
	@Override
	protected void updateBounds(){
		super.updateBounds();

		if(_ui_insetPanel!=null){
			_ui_insetPanel.setBounds(this.getInnerContentSize());
		}
	}
	
	@Override
	public void updateUI(){
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setTitleText(_description);
				_ui_txdispo.setText(_txdispo);
				_ui_penality.setText(_penality);
				_ui_ims.setText(_ims);
				_ui_ims.setForeground(_imsColor);
				_ui_incident.setText(_incident);
				_ui_incident.setForeground(_incidentColor);
				_ui_incidentStatus.setText(_incidentStatus);
				_ui_incidentStatus.setForeground(_incidentStatusColor);
				_ui_incidentGTR.setVisible(!_incidentGTR.equals(""));
				_ui_incidentGTR.setText(_incidentGTR);
				_ui_incidentGTR.setForeground(_incidentGTRColor);
				_ui_incidentDuration.setText(_incidentDuration);
				_ui_incidentDuration.setForeground(_incidentDurationColor);
			}
		});
	}
	
	@Override
	public void setFont(final Font font) {
		super.setFont(font);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ui_txdispo_label.setFont(font);
				ui_penality.setFont(font);
				ui_ims.setFont(font);
				ui_incident.setFont(font);
				ui_incidentStatus.setFont(font);
				ui_incidentGTR.setFont(font);
				ui_incidentDuration.setFont(font);
				_ui_txdispo.setFont(font);
				_ui_penality.setFont(font);
				_ui_ims.setFont(font);
				_ui_incident.setFont(font);
				_ui_incidentStatus.setFont(font);
				_ui_incidentGTR.setFont(font);
				_ui_incidentDuration.setFont(font);
			}
		});
	}

	
	/**
	 * Fonction de mise à jour des informations du partenaire
	 * @param xml La chaine xml avec les données du partenaire
	 */
	public void updateInfo(String xml) {
		// A root that is not "nds" with request "partners summary" is logged and leaves every
		// field unchanged; a reply with no partner child returns without any log or refresh.
		// Missing elements or attributes, and non-numeric durations, throw runtime exceptions,
		// which run() reports as "Invalid data".
		try {
			Element element=Xml2Utils.getRootElement(xml);
			if(!element.getName().equals("nds") ||  
			    !"partners summary".equals(element.getAttributeValue("request"))   ) {
				_log.error("Request identification fail : {}",xml);
			    return;
			}
			
			Element partner = element.getChild("partner");
			if(partner==null) return;

			_description = partner.getAttributeValue("description");
			
			Element txdispo = partner.getChild("txdispo");
			if(txdispo!=null){
				// The unit text is encoded with the platform default charset, decoded again as
				// UTF-8, and appended after the value with one space.
				_txdispo = String.format("%s %s", txdispo.getText(),
						new String(txdispo.getAttributeValue("unit").getBytes(), "UTF-8"));
			}else{
				_txdispo = "";
			}
			Element penality = partner.getChild("penality");
			if(penality!=null){
				_penality = String.format("%s %s", penality.getText(),
						new String(penality.getAttributeValue("unit").getBytes(), "UTF-8"));
			}else{
				_penality = "";
			}
			
			Element ims = partner.getChild("ims");
			if(ims!=null){
				// A missing outof attribute throws a NullPointerException. A value that is not a
				// boolean throws a JDOM conversion exception, which the JDOMException catch below
				// logs, skipping the refresh.
				if(ims.getAttribute("outof").getBooleanValue()){
					_imsColor = Color.red;
				}else{
					_imsColor = Color.green;
				}
				// The text is a count of seconds, so 3725 is shown as "1h 2m 5s".
				_ims = secondToString(Long.parseLong(ims.getText() ));
			}else{
				_ims="";
				_imsColor = Color.gray;
			}
			
			Element incident = partner.getChild("incident");
			if(incident!=null){
				// Only an incident with status "current" sets status, duration and GTR. For any
				// other incident, only _incident is reset, and the other three keep their values
				// from earlier polls.
				if(incident.getAttributeValue("status").equals("current")){
					_incidentStatus = incident.getChildText("status");
					_incidentDuration = secondToString(Long.parseLong(incident.getChildText("duration")));
					
					// DOWN is shown in red, WARNING in orange, and any other status in green.
					if(incident.getChildText("status").equals("DOWN")){
						_incidentStatusColor = Color.red;
					}else if(incident.getChildText("status").equals("WARNING")){
						_incidentStatusColor = Color.orange;
					}else{
						_incidentStatusColor = Color.green;
					}

					_incidentGTR = secondToString(Long.parseLong(incident.getChildText("gtr")));
					
					if(incident.getChild("gtr").getAttribute("outof").getBooleanValue()){
						_incidentGTRColor = Color.red;
					}else{
						_incidentGTRColor = Color.green;
					}
				}else{
					_incident="";
				}
			}else{
				// No incident: its status, GTR and duration are cleared.
				_incident="";
				_incidentStatus="";
				_incidentGTR="";
				_incidentDuration="";
			}
			// Reached only when the whole reply parsed, so a failed parse keeps the previous
			// display.
			updateUI();
		} catch (JDOMException e) {
			_log.error("XML", e);
		} catch (IOException e) {
			_log.error("XML", e);
		}
	}
	
	/**
	 * Fonction d'initialisation id du partenaire ou précisement requête a envoyer au nds
	 * 
	 * @param id Id du partenair
	 */
	public void setRequestId(String id) {
		// l'id est échappé pour rester une valeur d'attribut XML valide
		String safeId = id == null ? null : id.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
		// Replaces any previous request in full; the flag compress="true" matches the compression
		// enabled around the read in tempGetInfos.
		_request="<?xml version=\"1.0\" encoding=\"UTF-8\"?><nds type=\"request\" request=\"partners summary\" compress=\"true\">";
		// A null id is concatenated as the text "null".
		_request+="<partner id=\""+safeId+"\" description=\"Network\">";
		_request+="</partner>";
		_request+="</nds>";
	}
	
	
	/**
	 * Fonction de test
	 * @param args Adresse et port du serveur nds (par défaut 172.29.1.37 45123)
	 */
	public static void main(String[] args) {
		// Test entry point: the optional first and second arguments give the address and port, and
		// the port is parsed with Integer.parseInt. The widget runs on a plain Thread, not through
		// start(), so run() sets the running flag itself.
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLayout(null);
		frame.setBounds(0, 0, 1024,768);
		frame.setVisible(true);
		frame.setBackground(Color.black);
		frame.getContentPane().setBackground(Color.black);
		
		
		NdsPartnerWidget widget =new NdsPartnerWidget(args.length > 0 ? args[0] : "172.29.1.37",
				args.length > 1 ? Integer.parseInt(args[1]) : 45123);
		widget.setRequestId("PARTNER01");
		widget.setFont(Font.decode("Arial-30"));
	   
	    frame.add(widget);
	    widget.setBounds(0, 0,  500,  200);
		
		
		Thread clientThread=new Thread(widget);
		clientThread.start();

	}

	  /**
	   * stop() only clears the flag, and the next line sets it again. The old thread therefore
	   * ends because testFin sees it is no longer the current thread, not because of the flag.
	   */
	  public synchronized void start () 
	  { 
	    if (thread != null)
	      stop(); 
	    thread = new Thread (this, "Partner"); 
	    running = true ; 
	    thread.start (); 
	  } 

	  public synchronized void stop () 
	  { 
	    // Does not interrupt: the loop ends at its next testFin, which can come after a network
	    // call and a five-second sleep.
	    running = false ; 
	  } 

	  /**
	   * Turns a cleared flag, or a thread that start() has replaced, into an InterruptedException,
	   * so run() leaves the loop through its outer catch. The methods are synchronized, which makes
	   * the writes in start() and stop() visible here.
	   */
	  private synchronized void testFin() throws InterruptedException 
	  { 
	    if (!running || (thread != null && thread != Thread.currentThread()))
	      throw new InterruptedException (); 
	  } 

	@Override
	public void run() {
		// start() sets the flag before the thread begins, so a stop() right after it holds; only a
		// thread not made by start(), as in main, sets it here.
		if (thread == null) running=true;
		try{
			while(true) { 
				testFin(); 
				try {
					// With no request set, a pass does no network call but still sleeps.
					if(!_request.equals("")){
						String retour=tempGetInfos();
						if(!retour.equals("")){
							// Both the visibility change and the updateUI that updateInfo queues
							// go to the event queue, so the panel is shown before the labels
							// change.
							SwingUtilities.invokeLater(() -> _ui_insetPanel.setVisible(true));
							updateInfo(retour);
						}else{
							SwingUtilities.invokeLater(() -> { _ui_insetPanel.setVisible(false); setTitleText("Connexion fail or no input data"); });
						}
					}
				} catch (RuntimeException e) {
					_log.error("Partner: invalid data", e );
					SwingUtilities.invokeLater(() -> { _ui_insetPanel.setVisible(false); setTitleText("Invalid data"); });
				}
		        try 
				{ 
					Thread.sleep (5000) ; 
				} 
				catch (InterruptedException e) 
				{
					// An interrupt during the sleep is only logged and the loop carries on, so
					// only testFin can end it.
					_log.error("Thread",e);
				} 
			} 
		} 
		catch (InterruptedException e) 
		{
			_log.error("Thread",e);
		}
	}
	
	/**
	 * Splits the seconds into days, hours, minutes and seconds; 90061 gives "1j 1h 1m 1s", and 120
	 * gives "2m 0s". Zero or a negative value gives "". An exact number of days, such as 86400,
	 * gives only "1j " with its trailing space.
	 */
	private String secondToString(long second) {
	    long remdr = second;
	    int seconds = (int) (remdr % 60);
	    remdr /= 60;
	    int minutes = (int) (remdr % 60);
	    remdr /= 60;
	    int hours = (int) (remdr % 24);
	    int days = (int) (remdr / 24);
	    
	    String retour = "";
	    if (days > 0)
	    	retour += Integer.toString(days)+"j ";
	    if (hours > 0)
	    	retour += Integer.toString(hours)+"h ";
	    if (minutes > 0 || hours>0)
	    	retour += Integer.toString(minutes)+"m ";
	    if (seconds > 0 || minutes > 0 || hours>0)
	    	retour += Integer.toString(seconds)+"s";
	    
	    return retour;
	  }

	/**
	 * Showing or hiding the widget has no effect on polling.
	 */
	@Override
	public void componentShownListener() {}
	
	@Override
	public void componentHiddenListener() {}

}
