package ixvarex.alert.decl.actions;

import emds.util.type.SimpleTypes;

/**
 * Action definition to stop the execution of a channel.
 */
public class ChannelStopDef extends ActionDef {
	@Override
	public String getRuntimeClass() {
		return "actions.ChannelStopper";
	}

	@Override
	public void initDefaultParameters() {
		// channelId is required and startIt is an optional boolean.
		addParameter("channelId", SimpleTypes.STRING, false);
		addParameter("startIt", SimpleTypes.BOOLEAN, true);
	}
	
}
