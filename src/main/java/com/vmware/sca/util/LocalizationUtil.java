/*
 * Converts a list of values into localization arguments keyed by their position in the list.
 */
package com.vmware.sca.util;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public class LocalizationUtil {
    /**
     * Method to return localization arguments from List<Object>
     * @param values
     * @return
     */
    public static KeyAnyValue[] toLocalizableMessageArgs(List<Object> values) {
        ArrayList<KeyAnyValue> keyAnyValues = new ArrayList<KeyAnyValue>();
        int i = 0;
        // Keys follow list order, e.g. ["host1", 3] yields key 0 for host1 and key 1 for 3; a null
        // element aborts the whole conversion.
        for(Object val:values) {
            keyAnyValues.add(toLocalizableMessageArg(Integer.toString(i++), val));
        }
        return keyAnyValues.toArray(new KeyAnyValue[keyAnyValues.size()]);
    }

    private static KeyAnyValue toLocalizableMessageArg(String key, Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Message argument cannot be null");
        }
        KeyAnyValue kv = new KeyAnyValueImpl();
        kv.setKey(key);
        // XMLGregorianCalendar values are stored as GregorianCalendar; every other type is stored
        // unchanged.
        if (obj instanceof XMLGregorianCalendar) {
            kv.setValue(((XMLGregorianCalendar) obj).toGregorianCalendar());
        } else {
            kv.setValue(obj);
        }
        return kv;
    }
}
