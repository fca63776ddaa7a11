/*
 * Polls a URL on a background daemon timer every 500 ms, parses the XML reply and keeps a map from
 * application name to byte total. Each refresh builds a new map, swaps it into the shared dataset
 * under a lock on that map, then fires an "update" property change that carries the model itself.
 * Listeners then read the data back through getDataset or getPercentDataset, which both return
 * copies ordered by descending value. The constructor starts polling at once, stop cancels the
 * timer, and update(HashMap) lets callers push data directly.
 */
package fr.fenvavio.ui.widget.TruViewConnex;

import fr.fenvavio.common.Xml2Utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfSiteAppUsageTrendModel
{
	private static final Logger _log = LoggerFactory.getLogger(NfSiteAppUsageTrendModel.class);

	/**
	 * Shared between the timer thread and readers; every read and write below synchronizes on this
	 * map.
	 */
	final HashMap<String, Double> dataset = new HashMap<String,Double>();

	private final URL _url;

	private static final String TIMERNAME = "J3Tel";
    private Timer _timer = null;
    /**
     * Milliseconds between polls; the first poll runs with no delay.
     */
    private long _period = 500;

    private PropertyChangeSupport update = new PropertyChangeSupport(this);

    public void addUpdateListener(PropertyChangeListener listener)
    {
    	update.addPropertyChangeListener(listener);
    	// Sends the current state to the new listener at once; a null old value makes the event
    	// fire even when nothing has changed.
    	update.firePropertyChange("update", null, this);
    }
    
    public void removeUpdateListener(PropertyChangeListener listener)
    {
    	update.removePropertyChangeListener(listener);
    }

    public HashMap<String, Double> getDataset()
    {
    	synchronized (dataset)
    	{
    		// Copying inside the lock keeps a refresh from clearing the map halfway through the
    		// copy.
    		return sortByValues(dataset);
    	}
    }
    
    public HashMap<String, Double> getPercentDataset()
    {
    	HashMap<String, Double> retour = new HashMap<String,Double>();
    	synchronized (dataset)
    	{
    		Double total = 0D;
    		for (Double value : dataset.values())
    		{
    			total = total + value;
    		}
    		for (String key : dataset.keySet())
    		{
    			// Each value's share of the sum, e.g. 30 and 10 give 75.0 and 25.0. A zero sum gives 0.
    			retour.put(key, total == 0 ? 0D : ((dataset.get(key) * 100D) / total));
    		}
    	}
    	return sortByValues(retour);
    }
    
    /**
     * Returns a copy of the map ordered by descending values.
     */
    private HashMap sortByValues(HashMap map)
    {
       List list = new LinkedList(map.entrySet());
       Collections.sort(list, new Comparator()
       {
            public int compare(Object o1, Object o2)
            {
               // Compares values in natural order and negates the result so larger values come
               // first, e.g. {a=1, b=3} becomes b, a; ties keep their entry-set order because the
               // sort is stable.
               int retour = ((Comparable) ((Map.Entry) (o1)).getValue()).compareTo(((Map.Entry) (o2)).getValue());
               if (retour != 0)
               {
            	   retour *= -1;
               }
               return retour;
            }
       });
      
       // A LinkedHashMap keeps the sorted order that a plain HashMap would lose.
       HashMap sortedHashMap = new LinkedHashMap();
       for (Iterator it = list.iterator(); it.hasNext();)
       {
              Map.Entry entry = (Map.Entry) it.next();
              sortedHashMap.put(entry.getKey(), entry.getValue());
       } 
       return sortedHashMap;
    }
    
	public NfSiteAppUsageTrendModel(URL url) throws JDOMException, IOException
	{
		_url = url;
		start();
	}

	public void start()
	{
		// Cancels any running timer first, so calling start twice leaves one timer, not two.
		stop();
        _timer = new Timer(
                TIMERNAME,
                true);
        _timer.schedule(getTask(),0, _period);
	}
	
	private TimerTask getTask()
	{
		return new TimerTask()
	    {
	        public void run()
	        {
	            try
	            {
	            	update( _url );
	            }
	            catch( Exception e )
	            {
	                // Catching here keeps one failed poll from ending the Timer thread, which
	                // would cancel every later poll.
	                _log.error( "Update", e);
	            }
	        }
	    };
	}

	public void stop()
	{
        if (_timer != null)
        {
            _timer.cancel();
        }
        _timer = null;
    }
	
	public void update(URL url) throws JDOMException, IOException
	{
		final HttpURLConnection huc = (HttpURLConnection) url.openConnection();
		huc.setReadTimeout(10000);
		// This setting is static and applies to every HttpURLConnection in the JVM.
		HttpURLConnection.setFollowRedirects(true);
		huc.setConnectTimeout(5000);
		final Document doc;
		try (InputStreamReader reader = new InputStreamReader(huc.getInputStream()))
		{
			doc = Xml2Utils.getDocument(reader, this.getClass().getResource("/resources/Connex.xsd"));
		}
		finally
		{
			// Disconnects even when reading or parsing throws; the exception still reaches the
			// timer task.
			huc.disconnect();
		}
		// Reached only after a successful parse, so a failed poll leaves the old data in place.
		update(doc);
	}
	
	private void update(final Document doc)
	{
		final Namespace ns = Namespace.getNamespace("http://www.flukenetworks.com/VpmConnex");
		final HashMap<String, Double> fresh = new HashMap<String,Double>();
		final Element resultDataSet = doc.getRootElement().getChild("resultDataSet", ns);
		for( Element table : resultDataSet.getChildren("table", ns))
		{
			// Only tables named PerfData are read; all others are skipped.
			if (!table.getAttributeValue("name").equals("PerfData"))
			{
				continue;
			}
			for( Element row : table.getChildren("row", ns))
			{
				String name = null;
				// -1 marks a missing BytesTotal, so a row without it or without ApplicationName is
				// dropped; a text of "2048" gives 2048.0, and a repeated name keeps the later row.
				Double value = -1D;
				for( Element values : row.getChildren("value", ns))
				{
					final String key = values.getAttributeValue("name");
					if (key.equals("BytesTotal"))
					{
						value = Double.valueOf(values.getText());
					}
					else if (key.equals("ApplicationName"))
					{
						name = values.getText();
					}
				}
				if ((name != null) && (value > -1))
				{
					fresh.put(name, value);
				}
			}
		}
		// The new map is built outside the lock so the lock is held only for the swap.
		synchronized (dataset)
		{
			dataset.clear();
			dataset.putAll(fresh);
		}
		// Fires on the polling thread, so listeners run there.
		update.firePropertyChange("update", null, this);
	}

	public void update(HashMap<String, Double> map)
	{
		synchronized (dataset)
		{
			dataset.clear();
			dataset.putAll(map);
		}
		update.firePropertyChange("update", null, this);
	}
}
