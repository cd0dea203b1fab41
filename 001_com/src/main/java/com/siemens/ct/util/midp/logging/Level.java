package com.siemens.ct.util.midp.logging;

/**
 * Defines a set of standard logging levels that can be used to control logging
 * output.  The logging <tt>Level</tt> objects are ordered and are specified by
 * ordered integers.  Enabling logging at a given level also enables logging at
 * all higher levels.
 * <p>
 * The levels in descending order are:
 * <ul>
 * <li>SEVERE (highest value)
 * <li>WARNING
 * <li>INFO
 * <li>FINE (lowest value)
 * </ul>
 * In addition there is a level <tt>OFF</tt> that can be used to turn off logging.
 */
public class Level{

    /**
     * FINE is a message level providing tracing information.
     * <p>
     * All of FINE, INFO, WARNING and SEVERE messages will be written.
     */
    public final static Level FINE = new Level(1, "FINE");
    
    /**
     * INFO is a message level for informational messages.
     * <p>
     * All of INFO, WARNING and SEVERE messages will be written.
     */
    public final static Level INFO = new Level(2, "INFO");
    
    /**
     * WARNING is message level indicating a potential problem.
     * <p>
     * All of WARNING and SEVERE messages will be written.
     */
    public final static Level WARNING = new Level(3, "WARNING");

    /**
     * SEVERE is a message level indicating a serious failure.
     * <p>
     * Only SEVERE messages will be written.
     */
    public final static Level SEVERE = new Level(4, "SEVERE");

    /**
     * OFF is a special level that can be used to turn off logging.
     * <p>
     * No messages will be written.
     */
    public final static Level OFF = new Level(100, "OFF");

    /**
     * Levels compare by this value only: FINE 1 to SEVERE 4, and OFF at 100 sits above every
     * message level.
     */
    private int value;
    private String label;

    private Level(int value, String label){
        this.value = value;
        // The label is stored with brackets, so toString gives "[INFO]" and log lines need no
        // extra decoration.
        this.label = "[" + label + "]";
    }

    /**
     * Get the integer value for this level
     * @return the level value
     */
    public int getValue(){
        return value;
    }

    /**
     * Get the label for this level, e.g. "[INFO]"
     */
    public String toString(){
        return label;
    }
}
