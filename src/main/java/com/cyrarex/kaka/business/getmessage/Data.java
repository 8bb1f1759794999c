package com.cyrarex.kaka.business.getmessage;

import java.io.Serializable;
import java.util.List;

/**
 * The data of the banner message reply: the messages to show.
 */
public class Data implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized copies readable across compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;
    private List<Message> msgs;

    public List<Message> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<Message> msgs) {
        this.msgs = msgs;
    }
}
