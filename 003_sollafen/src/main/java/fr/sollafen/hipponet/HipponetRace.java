package fr.sollafen.hipponet;

public class HipponetRace {

    private int number;
    // Numbers of the horses in their finishing order; empty while the race has no arrival.
    private int[] arrival = new int[0];

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int[] getArrival() {
        return arrival;
    }

    public void setArrival(int[] arrival) {
        this.arrival = arrival;
    }

}
