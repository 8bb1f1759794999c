package com.cyrarex.kaka.business.getmessage;

import java.io.Serializable;

/**
 * One banner message: type 3 is the promotion, and cycle counts how many more times it shows (-1
 * keeps it on screen).
 */
public class Message implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized copies readable across compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;
    private long id;
    private int type;
    private String content;
    /**
     * No setter checks its value; cycle, type and the rest are stored exactly as given.
     */
    private int cycle;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }
}
