/*
 * Message left on a personal butterfly, with sender, receiver, content and send time.
 */
package com.cyrarex.kaka.catchme.model;

import java.util.Date;

public class CMPersonalButterflyLeavingMsgModel{
	
	public Date timestamp; 
	public long senderId;
	public String senderAccount;
	public long receiverId;
    public String receiverAccount;
    public String content; 
    public long bid;
}
