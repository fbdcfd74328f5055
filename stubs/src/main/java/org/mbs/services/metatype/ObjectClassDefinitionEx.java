/* Stand-in for the maker's platform metatype extension (not served by any registry). */
package org.mbs.services.metatype;

import org.osgi.service.metatype.ObjectClassDefinition;

public interface ObjectClassDefinitionEx extends ObjectClassDefinition {
  ObjectClassDefinition[] getObjectClassDefinitions();

  String[] getModifierKeys();

  Object getModifier(String key);
}
