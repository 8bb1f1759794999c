/*
 * Third-party message about a butterfly catch, with the sender, logged-in user, time, distance and
 * image.
 */
package com.cyrarex.kaka.catchme.model;

import java.util.Date;

public class CMMsgCatchActionModel {

	public	long id;		//tb_msg_id // primary key for local operation (微博等第三方的消息)
	public long bid;	//butterfly id 
	public String msgType;
	public String msgContent;	//消息正文
	public long uid_msgfrom;
	public String username_msgfrom;
	public long uid_login;
	public String username_login;
	public Date msgTime;	//msg send Date
	public String distance;
	public String butterflyImageUrl;
	public long uid_bc;
	
    @Override
    public boolean equals(Object o) {
        // Two messages are equal when their ids match. Anything not of this type falls back to
        // identity equality.
        if(o instanceof CMMsgCatchActionModel){
            CMMsgCatchActionModel rhs = (CMMsgCatchActionModel)o;
            return this.id == rhs.id;
        }
        
        return super.equals(o);
    }
}
