/*
 * Configures an instance-method injection point; with a null class, the class comes from the
 * element during config.
 */
package net.galnenia.nest.xml;

import net.galnenia.nest.MethodInjectPoint;

public class MethodInjectPointLoader extends MethodLoader implements InjectPointLoader {

	public MethodInjectPointLoader() {
		super(null, false);
	}

	@Override
	public MethodInjectPoint create() throws Exception {
		return new MethodInjectPoint(member, parameters);
	}


}
