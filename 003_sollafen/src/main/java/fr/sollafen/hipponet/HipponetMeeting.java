/*
 * Holds one meeting's details and its races array, with three lookups that scan the races in array
 * order. getNextRace and getLastFinishedRace count a race as finished when its arrival array is
 * non-empty, and read the array as finished races first, then unfinished ones.
 */
package fr.sollafen.hipponet;

public class HipponetMeeting {

    private String version;

    private int number;
    private String id;
    private String sic;
    private String physicalSic;
    private String trackName;
    private String shortTrackName;
    private String dateTime;
    private String dayType;
    private boolean cancelled;
    
    /**
     * Array order matters: every lookup walks it from the first element.
     */
    private HipponetRace[] races;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSic() {
        return sic;
    }

    public void setSic(String sic) {
        this.sic = sic;
    }

    public String getPhysicalSic() {
        return physicalSic;
    }

    public void setPhysicalSic(String physicalSic) {
        this.physicalSic = physicalSic;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public String getShortTrackName() {
        return shortTrackName;
    }

    public void setShortTrackName(String shortTrackName) {
        this.shortTrackName = shortTrackName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getDayType() {
        return dayType;
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public HipponetRace[] getRaces() {
        return races;
    }

    public void setRaces(HipponetRace[] races) {
        this.races = races;
    }

    /**
     * Returns the first race with an empty arrival array, or null when every race has an arrival;
     * races and each arrival array must be non-null.
     */
    public HipponetRace getNextRace()
    {
    	HipponetRace nextOrCurrent=null;
    	for(HipponetRace race:races)
    	{
    		if(race.getArrival().length==0)
    		{
    			nextOrCurrent=race;
    			break;
    		}
    	}
    	
    	
    	return nextOrCurrent;
    }
    
    /**
     * Stops at the first unfinished race, so with arrivals [a], [b], [], [c] it returns the second
     * race and ignores the fourth; null if the first race is unfinished.
     */
    public HipponetRace getLastFinishedRace()
    {
    	HipponetRace lastFinished=null;
    	for(HipponetRace race:races)
    	{
    		if(race.getArrival().length!=0)
    		{
    			lastFinished=race;
    		}
    		
    		if(race.getArrival().length==0)
    		{
    			break;
    		}
    		
    	}
    	
    	
    	return lastFinished;
    }

    /**
     * Matches on the race number, not the array index; the first match wins, and null is returned
     * when none matches.
     */
    public HipponetRace getRace(int raceId)
    {
    	HipponetRace match=null;
    	for(HipponetRace race:races)
    	{
    		if(race.getNumber()==raceId)
    		{
    			match=race;
    			break;
    		}
    	}
    	
    	
    	return match;
    }
    
}
