/*
 * Base for list-row holders that pair a row view with its bound item data and an animation.
 */
package android.taobao.datalogic;

import android.view.View;
import android.view.animation.Animation;

public abstract  class ViewHolder {
	public View getContentView() {
		return contentView;
	}

	public ItemDataObject getDo() {
		return bindedDo;
	}

	protected View contentView;
	protected ItemDataObject bindedDo;
	protected Animation anim;
}
