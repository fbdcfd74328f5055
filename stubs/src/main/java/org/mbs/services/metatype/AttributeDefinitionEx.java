/* Stand-in for the maker's platform metatype extension (not served by any registry). */
package org.mbs.services.metatype;

import java.util.Dictionary;
import org.osgi.service.metatype.AttributeDefinition;

public interface AttributeDefinitionEx extends AttributeDefinition {
  Dictionary getProperties();

  String[] getModifierKeys();

  Object getModifier(String key);

  int getType(String key);
}
