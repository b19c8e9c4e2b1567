/*
 * Callbacks for a view's show, dismiss, click and error events.
 */
package com.solmevan.jice.analysis;

public interface JiceViewVisitor {
	
	void willShow();
	
	void hasShowed(String msg);
	
	void onDismiss();
	
	void onClick(String type,String value);
	
	void onError(String msg);

}
