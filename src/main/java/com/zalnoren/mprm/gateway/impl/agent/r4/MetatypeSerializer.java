/*
 * Serializes an OSGi metatype ObjectClassDefinition and its attribute definitions into a
 * PDataStream-encoded byte stream, for a receiver whose protocol version is passed through every
 * call. The public write emits a header and then walks the definition. The class-level writeObject
 * writes its fields and passes attribute arrays to writeArray, which calls the attribute
 * writeObject for each entry, while nested class definitions recurse back into the class-level
 * writeObject. Absent collections are encoded as a -1 count. The version only changes how
 * attribute type codes are written, through convertSyntax, and how the types of password defaults
 * are looked up.
 */
package com.zalnoren.mprm.gateway.impl.agent.r4;

import com.zalnoren.mprm.debug.Log;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mbs.services.metatype.AttributeDefinitionEx;
import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Metatype serializer.
 */

public class MetatypeSerializer {

    /**
     * Header marker written first by write; it does not depend on the receiver version argument.
     */
    private static final int VERSION = -2;

    /**
     * Writes serialized description of the given <code>ObjectClassDefinition</code> into the given
     * <code>OutputStream</code>.
     *  
     * @param bundleID the bundle ID associated with this Metatype instance
     * @param ocd the <code>ObjectClassDefinition</code> to be serialized
     * @param os the <code>OutputStream</code> for serialization
     * @param version the protocol version of the receiver
     * @throws IOException on any serialization error
     */
    public static void write(long bundleID, ObjectClassDefinition ocd, OutputStream os, int version) throws IOException {
        // Header order: marker, bundle ID, a fixed 1, the PID as UTF, the definition body, then a
        // trailing 0.
        PDataStream.writeInt(VERSION, os);
        PDataStream.writeLong(bundleID, os);
        PDataStream.writeInt(1, os);
        // getID() is taken as Object and turned into text with toString, so a null ID throws
        // NullPointerException after the bundle ID has already been written.
        Object pid = ocd.getID();
        PDataStream.writeUTF(pid.toString(), os);
        write(ocd, os, version);
        PDataStream.writeInt(0, os);
    }

    private static void write(ObjectClassDefinition ocd, OutputStream os, int version) throws IOException {
        writeObject(ocd, os, version);
    }
    
    /**
     * Field order for a class definition: name, ID, one raw zero byte, description, required
     * attributes, optional attributes, an empty int-keyed table, input arguments, output
     * arguments, nested definitions and modifiers. For a plain ObjectClassDefinition the last four
     * are each written as -1; only ObjectClassDefinitionEx fills them.
     */
    private static void writeObject(ObjectClassDefinition ocd, OutputStream os, int version) throws IOException {
        PDataStream.writeString(ocd.getName(), os);
        PDataStream.writeString(ocd.getID(), os);
        // A single byte written through os.write, not a PDataStream int.
        os.write(0);
        PDataStream.writeString(ocd.getDescription(), os);
        writeArray(os, ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED), version);
        writeArray(os, ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL), version);
        // No int-keyed table is supplied, so this slot is encoded as -1.
        writeHashIntObjNS(os, null);
        ObjectClassDefinition[] ads = null;
        AttributeDefinition[] inputArgs = null, outputArgs = null;
        Dictionary modifiers = null;
        if (ocd instanceof ObjectClassDefinitionEx) {            
            ObjectClassDefinitionEx ocdEx = (ObjectClassDefinitionEx) ocd;
            // Codes 3 and 4 select the input and output argument lists of the extended interface.
            inputArgs = ocdEx.getAttributeDefinitions(3);
            outputArgs = ocdEx.getAttributeDefinitions(4);
            ads = ocdEx.getObjectClassDefinitions();
            String[] mods = ocdEx.getModifierKeys();
            if (mods != null && mods.length > 0) {
                // Every modifier key is copied with its value so that writeDictionary can emit
                // them as UTF pairs; a repeated key keeps its last value.
                modifiers = new Hashtable(mods.length, 1f);
                for (int i = 0; i < mods.length; i++) {
                    modifiers.put(mods[i], ocdEx.getModifier(mods[i]));
                }
            }
        }

        writeArray(os, inputArgs, version);
        writeArray(os, outputArgs, version);
        writeArray(os, ads, version);
        writeDictionary(modifiers, os);
    }
    
    /**
     * Null and empty arrays both become -1, so a reader cannot tell them apart; otherwise the
     * count comes first and each nested definition is written recursively.
     */
    private static void writeArray(OutputStream os, ObjectClassDefinition[] ads, int version) throws IOException {
        if (ads == null || ads.length == 0) {
            PDataStream.writeInt(-1, os);
        } else {
            PDataStream.writeInt(ads.length, os);
            for (int i = 0; i < ads.length; i++) {
                writeObject(ads[i], os, version);
            }
        }
    }
    
    /**
     * The count comes from size(), but the entries come from walking the backing values and keys
     * arrays and skipping null slots; each entry is an int key followed by its value's toString as
     * UTF.
     */
    private static void writeHashIntObjNS(OutputStream os, HashIntObjNS hash) throws IOException {
        if (hash == null) {
            PDataStream.writeInt(-1, os);
        } else {
            PDataStream.writeInt(hash.size(), os);
            for (int i = 0; i < hash.values.length; i++) {
                if (hash.values[i] != null) {
                    PDataStream.writeInt(hash.keys[i], os);
                    PDataStream.writeUTF(hash.values[i].toString(), os);
                }
            }
        }
    }
    
    /**
     * Attribute layout: name, ID, description, cardinality, converted type, option values, option
     * labels, defaults, extra properties, then a list of per-default type codes for password-typed
     * attributes only, and last the modifiers.
     */
    private static void writeObject(OutputStream os, AttributeDefinition ad, int version) throws IOException {
        PDataStream.writeString(ad.getName(), os);
        PDataStream.writeString(ad.getID(), os);
        PDataStream.writeString(ad.getDescription(), os);
        PDataStream.writeInt(ad.getCardinality(), os);
        // The converted code t, not the raw one, decides below whether the password block is
        // written.
        int t = convertSyntax(ad.getType(), version);
        PDataStream.writeInt(t, os);
        writeStringArray(ad.getOptionValues(), os);
        writeStringArray(ad.getOptionLabels(), os);
        String[] dfs = ad.getDefaultValue();
        writeStringArray(dfs, os);
        ExternalizableDictionary properties = null;
        Dictionary modifiers = null;
        if (ad instanceof AttributeDefinitionEx) {
            AttributeDefinitionEx ade = (AttributeDefinitionEx) ad;
            Dictionary props = ade.getProperties();
            if (props != null) {
                // The extended properties are copied into an ExternalizableDictionary so that
                // writeExternDict can serialize them with the dictionary's own writeObject.
                properties = new ExternalizableDictionary(props.size(), 1f);
                properties.copyFrom(props);
            }
            String[] mods = ade.getModifierKeys();
            if (mods != null && mods.length > 0) {
                modifiers = new Hashtable(mods.length, 1f);
                for (int i = 0; i < mods.length; i++) {
                    modifiers.put(mods[i], ade.getModifier(mods[i]));
                }
            }
        }
        writeExternDict(properties, os);
        // Trace: at version -3 a raw type of 100 becomes PASSWORD and this block runs, while a raw
        // PASSWORD becomes 100 and skips it. At version -2 only a raw PASSWORD enters.
        if (t == AttributeDefinition.PASSWORD) {
            int[] types = null;
            if (dfs != null) {
                // For version -3 and below, the extended interface is looked up by name through
                // this class's loader and getType(String) is called reflectively; any exception is
                // logged and writing continues with whatever types holds.
                if (version <= -3) {
                    try {
                        Class attributeDefinitionExClass = MetatypeSerializer.class.getClassLoader().loadClass("com.zalnoren.mbs.services.metatype.AttributeDefinitionEx");
                        if (attributeDefinitionExClass.isAssignableFrom(ad.getClass())) {
                            Method method = ad.getClass().getMethod("getType", new Class[] {String.class});
                            // Defaults are read as pairs and only even indices are passed to
                            // getType. Five defaults give two codes, taken from dfs[0] and dfs[2],
                            // and the fifth is not used.
                            types = new int[dfs.length / 2];
                            for (int i = 0; i < types.length; i++) {
                                types[i] = convertSyntax(((Integer) method.invoke(ad, new Object[] {dfs[2 * i]})).intValue(), version);
                            }
                        }
                    } catch (Exception e) {
                        Log.warning("[GM.AGENT] ", e);
                    }
                } else {
                    // For versions above -3 the imported extended interface is called directly; a
                    // plain AttributeDefinition leaves types null.
                    if (ad instanceof AttributeDefinitionEx) {
                        AttributeDefinitionEx adex = (AttributeDefinitionEx) ad;
                        types = new int[dfs.length / 2];
                        for (int i = 0; i < types.length; i++) {
                            types[i] = convertSyntax(adex.getType(dfs[2 * i]), version);
                        }
                    }
                }
            }
            // This is written even when types is null, as -1, so every password attribute carries
            // the field.
            writeInts(types, os);
        }
        writeDictionary(modifiers, os);
    }
    
    // for versions <= -3 the type codes 100 and PASSWORD are swapped
    private static int convertSyntax(int type, int version) {
        // The swap is symmetric, so converting twice restores the original code; all other codes,
        // and all versions above -3, pass through unchanged.
        if (version <= -3) {
            if (type == 100) {
                type = AttributeDefinition.PASSWORD;
            } else if (type == AttributeDefinition.PASSWORD) {
                type = 100;
            }
        }
        return type;
    }
    
    private static void writeArray(OutputStream os, AttributeDefinition[] ads, int version) throws IOException {
        if (ads == null || ads.length == 0) {
            PDataStream.writeInt(-1, os);
        } else {
            PDataStream.writeInt(ads.length, os);
            for (int i = 0; i < ads.length; i++) {
                writeObject(os, ads[i], version);
            }
        }
    }
    
    /**
     * Unlike the definition array writers, an empty array is written as count 0 and only null
     * gives -1; each element goes through writeString.
     */
    private static void writeStringArray(String[] arr, OutputStream os) throws IOException {
        if (arr == null) {
            PDataStream.writeInt(-1, os);
        } else {
            PDataStream.writeInt(arr.length, os);
            for (int i = 0; i < arr.length; i++) {
                PDataStream.writeString(arr[i], os);
            }
        }
    }
    
    /**
     * Null and empty both give -1. Otherwise the size is followed by exactly that many key/value
     * pairs, with keys cast to String and values written through toString.
     */
    private static void writeDictionary(Dictionary dict, OutputStream os) throws IOException {
        if (dict == null || dict.isEmpty()) {
            PDataStream.writeInt(-1, os);
        } else {
            int sz = dict.size();
            PDataStream.writeInt(sz, os);
            if (sz > 0) {
                Enumeration en = dict.keys();
                while (sz-- > 0) {
                    String key = (String) en.nextElement();
                    PDataStream.writeUTF(key, os);
                    Object value = dict.get(key);
                    PDataStream.writeUTF(value.toString(), os);
                }
            }
        }
    }
    
    /**
     * The size is written before the dictionary's own serialized form; non-IO exceptions from it
     * are rethrown as IOException carrying only the message.
     */
    private static void writeExternDict(ExternalizableDictionary dict, OutputStream os) throws IOException {
        if (dict == null || dict.isEmpty()) {
            PDataStream.writeInt(-1, os);
        } else {
            PDataStream.writeInt(dict.size(), os);
            try {
                dict.writeObject(os);
            } catch (Exception exc) {
                throw exc instanceof IOException ? (IOException) exc
                    : new IOException(exc.getMessage());
            }
        }
    }
    
    /**
     * -1 marks null, while an empty array writes 0 and no elements.
     */
    private static void writeInts(int[] array, OutputStream os) throws IOException {
        if (array != null) {
          PDataStream.writeInt(array.length, os);
          for (int i = 0; i < array.length; i++) {
              PDataStream.writeInt(array[i], os);
          }
        } else {
            PDataStream.writeInt(-1, os);
        }
    }
}
