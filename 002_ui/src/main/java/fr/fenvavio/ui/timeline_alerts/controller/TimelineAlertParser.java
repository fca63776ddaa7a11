package fr.fenvavio.ui.timeline_alerts.controller;

import fr.fenvavio.common.Tools;
import fr.fenvavio.ui.timeline_alerts.model.SubtitleModel;
import fr.fenvavio.ui.timeline_alerts.model.TimelineAlertModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each <element> inside <elements> into a TimelineAlertModel, with its
 * <subtitle> children and chkFileFound. The list is a field, so parsing again with the same
 * instance appends to it and returns the same list.
 */
public class TimelineAlertParser extends DefaultHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(TimelineAlertParser.class);
	
	private SAXParser parser;
	private ArrayList<TimelineAlertModel> alertList ;
	
	private TimelineAlertModel elementModel;

	// this boolean will activate the parsing of the alertList only if it is inside of an element tag in the XML-File
	// after this then he will search the tag <subtitle> and the attribut inCHK to see subtitle is correct 
	private boolean inElements = false;
	private boolean inElement = false;
	private boolean inExpectedSubtitles = false;
	private boolean inSubtitle = false;
	
	private SimpleDateFormat dateTimeFormat;
	private boolean chkFileFound;
	
	private SubtitleModel subtitle;
	
	// the StringBuffer as Buffer reads the content character per character and put it in a String element
	private StringBuffer buffer;
	
	public TimelineAlertParser() throws Exception {
		super();

		alertList = new ArrayList<TimelineAlertModel>();
		// Day-first date, 24-hour time, a colon-separated fraction (SS) and a zone name.
		// SimpleDateFormat keeps state, so one parser instance must not be used from several
		// threads at once.
		dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS zz");
		
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // External entities and external DTD loading are switched off, so references to outside
        // resources are not fetched during parsing.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
		parser = factory.newSAXParser();
	}
	
	public ArrayList<TimelineAlertModel> parse(File xmlFile) throws Exception {
		parser.parse(xmlFile, this);
		return alertList;
	}

	public ArrayList<TimelineAlertModel> parse(String xmlFile) throws Exception {
		// Encoded as UTF-8, which matches XML's default encoding when the document declares none.
		final InputStream in = new ByteArrayInputStream(xmlFile.getBytes("UTF-8"));
		parser.parse(in, this);
		return alertList;
	}

	public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        
		// 	At the beginning of the <elements> Tag we activate a boolean
        if (qName.equals("elements")) {
        	inElements = true;
        }
        
        // at the beginning of the <element> Tag we initialize the variables for each element, building a new TimelineAlertModel for the list 
        if (qName.equals("element") && inElements) {
        	// These defaults remain when attributes are absent. Boolean.parseBoolean gives false
        	// for null, so only the date can throw; a missing or unreadable startDate leaves the
        	// current time.
        	boolean fileIsMissing = false;
    		boolean subtitleIsMissing = false;
    		Date startDate = new Date();
    		try {
    			fileIsMissing = Boolean.parseBoolean(attributes.getValue("fileIsMissing"));
    			subtitleIsMissing = Boolean.parseBoolean(attributes.getValue("subtitleIsMissing"));
    			startDate = dateTimeFormat.parse(attributes.getValue("startDate"));
    		} catch (Exception e) {
    			LOGGER.error("Exception parsing element level: {}, ", e);
    		}
            // workflowIndex and level are parsed outside the try, so a missing or non-numeric
            // value throws out of the handler and ends the whole parse. A missing materialId shows
            // as "null: " plus the title.
            elementModel = new TimelineAlertModel(
            		Integer.parseInt(attributes.getValue("workflowIndex")),
            		attributes.getValue("materialId") + ": " + attributes.getValue("materialTitle"), 
            		attributes.getValue("channelId"), 
            		attributes.getValue("type"),
                    Integer.parseInt(attributes.getValue("level")), 
                    startDate,
                    Tools.getStringValueOrDefaultIfNull(attributes.getValue("status"), "UNKNOWN"),
                    Tools.getStringValueOrDefaultIfNull(attributes.getValue("startMode"), "UNKNOWN"),
                    fileIsMissing,
            		subtitleIsMissing
                    );
            
        	inElement = true;
        }
        
        if (qName.equals("expectedSubtitles") && inElement) {
        	// Held until </expectedSubtitles>, then copied onto the current element. A missing
        	// attribute gives false.
        	chkFileFound = Boolean.parseBoolean(attributes.getValue("chkFileFound"));
        	
        	inExpectedSubtitles = true;
        }
        
        // if it finds a <subtitle> Tag in the element-Tag it creates a new SubtitleModel from its attributes
        if (qName.equals("subtitle") && inElement) {
        	
        	subtitle = new SubtitleModel();
        	subtitle.setInChk(Boolean.parseBoolean(attributes.getValue("inChk")));
        	String level = attributes.getValue("level");
        	if(level != null) {
				try {
					subtitle.setAlertLevel(Integer.parseInt(level));
				} catch (NumberFormatException e) {
	    			// An unreadable level is logged and the subtitle keeps its model default.
	    			LOGGER.error("Exception parsing subtitle level: {}, ", e);
				}
        	}
        	String step = attributes.getValue("step");
        	if(step != null) {
        		subtitle.setStep(step);
        	}
        	
        	inSubtitle = true;
        }
        
        // if the boolean is true it creates a new StringBuffer to collect the text of the tag
        if (inSubtitle) {
            // A fresh buffer at each start tag while in a subtitle, so only the text after the
            // last start tag is kept. Text seen before any subtitle is dropped while buffer is
            // null.
            buffer = new StringBuffer();
        }
    }
    
	// for every different element in the loop of startElement the endElement is executed
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
    	
    	// In the endElement of a subtitle we set the subtitle language element with the read String out of the buffer
		if (qName.equals("subtitle") && inSubtitle) {

			// Raw text, surrounding whitespace included.
			final String subLang = buffer.toString();
			subtitle.setSubtitleLanguage(subLang);

			// add the actual subtitle object to the subtitle set of the timelineAlertModel
			elementModel.getSubtitleSet().add(subtitle);

			inSubtitle = false;
		}
		

    	if(qName.equals("expectedSubtitles") && inExpectedSubtitles) {
			
			elementModel.setChkFileFound(chkFileFound);
			
    		inExpectedSubtitles = false;
    	}
    	
    	// After the </elements> Tag the boolean goes to false and is deactivated
        if (qName.equals("elements")) {
        	inElements = false;
        }

        // In the endElement of an element we set the elementModel with his value to the alertList
        if (qName.equals("element") && inElements) {

        	// The same model instance created at <element> is added. A new one replaces it at the
        	// next <element>.
        	alertList.add(elementModel);
        	
        	inElement = false; 
        }
    }
    
    // appends the read characters to the current buffer, if any
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, hence appending rather than assigning.
        String read = new String(ch, start, length); 
        if (buffer != null) {
            buffer.append(read);
        }
    }
}
