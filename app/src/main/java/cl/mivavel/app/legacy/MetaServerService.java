/*
 * Sets up a server of type METASERVER whose main class starts as MetaApp. Its overrides make it
 * traceable, ignore any meta-server assignment and decide main-class behaviour by comparing the
 * configured main class with two fixed class names.
 */
package cl.mivavel.app.legacy;

import cl.mivavel.app.MetaApp;
import cl.mivavel.app.core.SwitchRunner;

public final class MetaServerService extends Server {

private static final String META_APP_CLASS_NAME = MetaApp.class.getName();


public MetaServerService(
	SwitchRunner appRunner,
	String name,
	int startOrder) {

	super(appRunner, "METASERVER", name, startOrder);
	this.setMainClass(META_APP_CLASS_NAME);
}

//==============================================================================
// Server Configuration
//==============================================================================

@Override
final void setMetaServer(String serviceName) {
	//Ignore
}

@Override
public final boolean isTraceable() {
	return true;
}

@Override
public final boolean usesMainClass() {
	// True only when the main class has been changed to this fixed name; the MetaApp default gives
	// false.
	return "cl.pelnorex.metaserver.MetaServer".equals(this.getMainClass());
}

@Override
public final boolean isExecutableOnly() {
	// True while the main class is still MetaApp, the value set in the constructor.
	return META_APP_CLASS_NAME.equals(this.getMainClass());
}

} // end of MetaServerService class
