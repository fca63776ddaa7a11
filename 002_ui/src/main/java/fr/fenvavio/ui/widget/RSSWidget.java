/*
 * Abstract widget base that fetches an RSS document over HTTP and keeps its items in a map sorted
 * by date. getXmlRSS downloads the text and learns the charset from the XML declaration for later
 * calls. updateNewsFromUrl parses the channel and merges items in three steps: it marks every
 * stored item, unmarks or adds each item the fetch still lists, and removes the rest. Subclasses
 * call the update and read the result through getNews and getChannelTitle.
 */
package fr.fenvavio.ui.widget;

import fr.fenvavio.common.Xml2Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Affiche les infos RSS
 *
 */

public abstract class RSSWidget extends Widget{
	private static final long serialVersionUID = 1L;
	private static final Logger _log = LoggerFactory.getLogger(RssSimpleJPanel.class);
	private URL rssURL=null;
	private String username=null;
	private String password=null;
	/**
	 * Zero turns the age filter off; any other value drops items older than that many seconds.
	 */
	private long maxAge=0;// in seconde
	private String channelTitle="";
	private boolean noImage=true;
	/**
	 * Used to decode each download, and overwritten by the encoding that getXmlRSS finds in the
	 * text.
	 */
	private String sourceCharset="UTF-8";

	/**
	 * Holds one feed entry; markToDelete is used only by the merge in updateNewsFromUrl.
	 */
	public class Item
	{
		private  String title="";
		private String description="";
		private String author="";
		private String link="";
		private Date pubDate=null;
		private boolean markToDelete=false;
		
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getAuthor() {
			return author;
		}
		public void setAuthor(String author) {
			this.author = author;
		}
		public String getLink() {
			return link;
		}
		public void setLink(String link) {
			this.link = link;
		}
		public Date getPubDate() {
			return pubDate;
		}
		public void setPubDate(Date pubDate) {
			this.pubDate = pubDate;
		}
		public boolean isMarkToDelete() {
			return markToDelete;
		}
		public void setMarkToDelete(boolean markToDelete) {
			this.markToDelete = markToDelete;
		}
	}
	/**
	 * Keyed by publication date, so iteration is oldest first, and a second item with the same
	 * date does not get its own entry.
	 */
	private Map<Date, Item> news = new TreeMap<Date, Item>();
	
	/**
	 * Constructeur
	 * @param rssURL L'url du RSS
	 * @param login Utilisateur pour l'authentification
	 * @param passwd Le mot de passe pour l'authentification
	 */
	public RSSWidget(URL rssURL,String login,String passwd) {
		super(3);
		setUsername(login);
		setPassword(passwd);
		setRssURL(rssURL);
	}
	
	/**
	 * Fonction d'interrogation de la source de donnée
	 * @throws IOException problème d'E/S
	 */
	protected String getXmlRSS() throws IOException{
		
		// This is a static setting, so it applies to every HttpURLConnection in the JVM.
		HttpURLConnection.setFollowRedirects(true);
		HttpURLConnection huc = (HttpURLConnection) rssURL.openConnection();
		if( username!=null &&  password!=null)
			huc.setAuthenticator(new Authenticator() {

		          @Override
		          public PasswordAuthentication getPasswordAuthentication() {
		              return (new PasswordAuthentication(username, password.toCharArray()));
		          }
			});
		
		huc.setConnectTimeout(4000);
		huc.setReadTimeout(3000);
		// getResponseMessage makes the connection, which is why both timeouts are set before it.
		_log.debug("RSS Connection : {}",huc.getResponseMessage());
		StringBuilder inputStringBuilder = new StringBuilder();
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(huc.getInputStream(), sourceCharset))) {
			String line = bufferedReader.readLine();
			while (line != null) {
				if(line.contains("encoding")){
					int start = line.indexOf("encoding=\"");
					if (start!=-1) {
						sourceCharset = line.substring(start+10, line.indexOf("\"",start+10 ));
					}
					start = line.indexOf("encoding='");
					if (start!=-1) {
						sourceCharset = line.substring(start+10, line.indexOf("'",start+10 ));
					}
				}
				inputStringBuilder.append(line);
				inputStringBuilder.append('\n');
				line = bufferedReader.readLine();
			}
		}finally {
			huc.disconnect();
		}
		return inputStringBuilder.toString();
	}
	
	
	/**
	 * Fonction de mise à jour des RSS
	 * @return La mise a jour a réussi
	 * @throws IOException problème d'E/S
	 * @throws JDOMException problème interne de structure XML
	 */
    
	protected boolean updateNewsFromUrl() throws IOException, JDOMException{
		// Every exception is caught here and logged at debug level, so callers see only false.
		// False also comes back when the root has no channel.
		boolean retour = false;
		try{
			
			Date dateMax = null;
			if (maxAge!=0) {
				// The cutoff is now minus maxAge seconds, so maxAge 3600 keeps only items
				// published in the last hour.
				Long timeStamp = new Date().getTime() - maxAge*1000;
				dateMax = new Date(timeStamp);
			}
			System.out.println(dateMax);
			String charset = sourceCharset;
			String xml = getXmlRSS();

			// If the first read found a different declared charset, the feed is fetched again so
			// that the whole text is decoded with it.
			if (!charset.equals(sourceCharset))
				xml = getXmlRSS();

			// Fix character encoding... very very very ugly
			if (!xml.startsWith("<"))
				xml = xml.substring(1);
			
			Document rss = Xml2Utils.getDocument(xml);
			
			Element rssChannel = rss.getRootElement().getChild("channel");

			if(rssChannel==null){
				System.err.println("RSS Channel is null");
				return false;
			}

			channelTitle = rssChannel.getChildText("title");
			
			DateFormat formatter =  new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z",Locale.ENGLISH);
			// Stays as the current time when lastBuildDate is missing or cannot be parsed, since
			// that exception is ignored.
			Date lastBuildDate = new Date();
			try {
				lastBuildDate = formatter.parse(rssChannel.getChildText("lastBuildDate"));
			} catch( Exception e) { }

			// Mark step: any item that this fetch does not unmark below is removed afterwards.
			for (Item i : getNews().values()) {
				i.setMarkToDelete(true);
			}
			int offset = 0;
			for(Element item:rssChannel.getChildren("item")) {
				offset++;
				Date date = new Date();
				try {
					if (item.getChildText("pubDate")==null)
						date = new Date(lastBuildDate.getTime()+offset);
					else
						date = formatter.parse(item.getChildText("pubDate"));
					
					// A skipped old item stays marked, so it is also removed from the map in the
					// sweep below.
					if (dateMax!=null && dateMax.compareTo(date) > 0) {
						continue;
					}
					 _log.info("TOP");
					
					// A date already stored keeps its old item and content; only its mark is
					// cleared.
					if (!getNews().containsKey(date)) {
						Item i = new Item();
						i.setPubDate(date);
						i.setTitle(Objects.toString(item.getChildText("title"), ""));
						i.setDescription(Objects.toString(item.getChildText("description"), ""));
						i.setAuthor(Objects.toString(item.getChildText("author"), ""));
						i.setLink(Objects.toString(item.getChildText("link"), ""));
						getNews().put(date, i);
					} else {
						getNews().get(date).setMarkToDelete(false);
					}
				} catch (ParseException e) {
					_log.error("RSS", e);
				}
			}
			retour = true;
			if(retour) {
				// Keys are collected first and removed afterwards, because removing from the map
				// while iterating its entry set would throw.
				ArrayList<Date> supr = new ArrayList<Date>();
				for (Map.Entry<Date, Item> e : getNews().entrySet()) {
					if (e.getValue().isMarkToDelete()) {
						supr.add(e.getKey());
					}
				}
				for (int i = 0 ; i < supr.size() ; i++) {
					getNews().remove(supr.get(i));
				}
				supr.clear();
			}
		}catch(Exception e) {
			_log.debug("Update RSS news fail ",e);
		}
		return retour;
	}
	public long getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}
	public boolean isNoImage() {
		return noImage;
	}
	public void setNoImage(boolean noImage) {
		this.noImage = noImage;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public URL getRssURL() {
		return rssURL;
	}
	public void setRssURL(URL rssURL) {
		this.rssURL = rssURL;
	}
	public String getChannelTitle() {
		return channelTitle;
	}
	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}
	/**
	 * Returns the live map used by the merge, not a copy.
	 */
	public Map<Date, Item> getNews() {
		return news;
	}
	public void setNews(Map<Date, Item> news) {
		this.news = news;
	}
}
