// Stands in for the Lime host's HaxeObject: the game's object, through which the extensions answer it.
package org.velritor.lime;

public interface HaxeObject {

	void call(String function, Object[] args);
}
