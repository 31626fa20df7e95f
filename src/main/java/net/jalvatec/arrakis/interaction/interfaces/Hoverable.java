/*
 * Contract for an object holding a pointer listener and a hover flag, with a stop call.
 */
package net.jalvatec.arrakis.interaction.interfaces;

public interface Hoverable {
	
	OnPointerListener getOnPointerListener();
	
	void setOnPointerListener(OnPointerListener onHoverListener);
	
	boolean isPointerHover();
	
	void setPointerHover(boolean isHover);
	
	void stopListen();
}
