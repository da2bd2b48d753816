/*
 * Checks one parameter value against the declared type and static value space of a property
 * descriptor. A static table maps each supported type to a base validator; the integer types form
 * a chain of decimal validators whose inclusive min/max facets narrow from long down to byte.
 * validateProperty turns the descriptor's facets into a Hashtable keyed by facet name, and
 * validate then either uses the base validator as is or wraps it in a new validator of the same
 * kind carrying those facets. Failures come back as a ResponseError with a localizable message
 * rather than as an exception; null means the value passed.
 */
package com.vmware.sca.scm;

import com.vmware.sca.scm.validators.datatype.BooleanDatatypeValidator;
import com.vmware.sca.scm.validators.datatype.DatatypeValidator;
import com.vmware.sca.scm.validators.datatype.DecimalDatatypeValidator;
import com.vmware.sca.scm.validators.datatype.DoubleDatatypeValidator;
import com.vmware.sca.scm.validators.datatype.FloatDatatypeValidator;
import com.vmware.sca.scm.validators.datatype.InvalidDatatypeFacetException;
import com.vmware.sca.scm.validators.datatype.InvalidDatatypeValueException;
import com.vmware.sca.scm.validators.datatype.StringDatatypeValidator;
import com.vmware.sca.util.LocalizationUtil;
import com.vmware.sca.util.ScmDataTypes;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.sca.configuration.Parameter;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.sca.configuration.response.ResponseError;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaticSpaceValidator
{
    /**
     * Filled only by the static initializer below and only read afterwards.
     */
    private static Map<ScmDataTypes, DatatypeValidator> baseDataTypeValidators =
            new HashMap<ScmDataTypes, DatatypeValidator>();

    private static final Log _log = LogFactory.getLog(StaticSpaceValidator.class);
    static {
        // One table is cleared and refilled before each derived validator is constructed.
        Hashtable facets = new Hashtable(2);

        try {
            // Insertion order matters: each derived type below fetches the validator put just
            // before it as its base.
            baseDataTypeValidators.put(ScmDataTypes.DECIMAL, new DecimalDatatypeValidator());

            facets.clear();
            facets.put("maxInclusive", Long.toString(Long.MAX_VALUE));
            facets.put("minInclusive", Long.toString(Long.MIN_VALUE));

            // LONG narrows DECIMAL to -9223372036854775808..9223372036854775807.
            baseDataTypeValidators.put(ScmDataTypes.LONG, new DecimalDatatypeValidator(
                    baseDataTypeValidators.get(ScmDataTypes.DECIMAL), facets, false));

            facets.clear();
            facets.put("maxInclusive", Integer.toString(Integer.MAX_VALUE));
            facets.put("minInclusive", Integer.toString(Integer.MIN_VALUE));

            // INTEGER narrows LONG to -2147483648..2147483647.
            baseDataTypeValidators.put(ScmDataTypes.INTEGER, new DecimalDatatypeValidator(
                    baseDataTypeValidators.get(ScmDataTypes.LONG), facets, false));

            facets.clear();
            facets.put("maxInclusive", Short.toString(Short.MAX_VALUE));
            facets.put("minInclusive", Short.toString(Short.MIN_VALUE));

            // SHORT narrows INTEGER to -32768..32767.
            baseDataTypeValidators.put(ScmDataTypes.SHORT, new DecimalDatatypeValidator(
                    baseDataTypeValidators.get(ScmDataTypes.INTEGER), facets, false));

            facets.clear();
            facets.put("maxInclusive", Byte.toString(Byte.MAX_VALUE));
            facets.put("minInclusive", Byte.toString(Byte.MIN_VALUE));

            // BYTE narrows SHORT to -128..127.
            baseDataTypeValidators.put(ScmDataTypes.BYTE, new DecimalDatatypeValidator(
                    baseDataTypeValidators.get(ScmDataTypes.SHORT), facets, false));

            baseDataTypeValidators.put(ScmDataTypes.DOUBLE, new DoubleDatatypeValidator());
            baseDataTypeValidators.put(ScmDataTypes.FLOAT, new FloatDatatypeValidator());
            baseDataTypeValidators.put(ScmDataTypes.STRING, new StringDatatypeValidator());
            baseDataTypeValidators.put(ScmDataTypes.BOOLEAN, new BooleanDatatypeValidator());
        } catch (Exception e) {
            _log.error("Cannot initialize Static Validator", e);
        }
    }

    /**
     * Returns null when the value is valid, otherwise one ResponseError naming the parameter.
     */
    public static ResponseError validateProperty(PropertyDescriptor pDesc, Parameter updateParam)
    {
        ResponseError err = null;
        String typeName = pDesc.getType().getName();
        String value = updateParam.getValue();

        try {
            Hashtable definedFacets = getDefinedFacets(pDesc.getStaticValueSpace());
            // A type name that maps to no member falls back to STRING rules.
            ScmDataTypes sType = ScmDataTypes.getMember(typeName);
            // Default to String data type since the incoming typeName shouldn't be null anyways
            validate((sType != null) ? sType : ScmDataTypes.STRING, value, definedFacets);
        } catch (InvalidDatatypeFacetException e) {
            _log.error("Invalid facet for property " + updateParam.getName() + " Error: " + e.getMessage());
            LocalizableMessage msg = new LocalizableMessageImpl();
            msg.setKey("cis.cm.scm.error.invalidDatatypeFacet");
            msg.setMessage("Invalid Datatype Facet");
            List<Object> args = new ArrayList<Object>();
            args.add(e.getMessage());
            msg.setArg(LocalizationUtil.toLocalizableMessageArgs(args));
            err = new ResponseError(updateParam.getName(), msg);
        } catch (InvalidDatatypeValueException e)  {
            _log.error("Error validating property " + updateParam.getName() + " Error: " + e.getMessage());
            LocalizableMessage msg = new LocalizableMessageImpl();
            msg.setKey("cis.cm.scm.error.invalidDatatypeValue");
            msg.setMessage("Invalid Datatype Value");
            List<Object> args = new ArrayList<Object>();
            args.add(updateParam.getValue());
            args.add(e.getMessage());
            msg.setArg(LocalizationUtil.toLocalizableMessageArgs(args));
            err = new ResponseError(updateParam.getName(), msg);
        }

        return err;
    }

    /**
     * This method runs validation to confirm whether the value is allowed
     * in the input type, also performs validation with the provided facets
     * @param typeName Input Data Type name
     * @param value Input data which needs to be validated
     * @param definedFacets Hashtable which contains facets in the form <facet name, facet value>
     * @throws InvalidDatatypeFacetException this exception will be thrown in case of provided facet is not a valid one
     * @throws InvalidDatatypeValueException this exception will be thrown in case of input value does not match with input type or provided facets
     */
    private static void validate(ScmDataTypes typeName, String value, Hashtable definedFacets)
            throws InvalidDatatypeFacetException, InvalidDatatypeValueException
    {
        DatatypeValidator baseValidator = baseDataTypeValidators.get(typeName);

        // With facets, a fresh validator is built on each call, with the base validator as its
        // parent; without facets the shared base validator checks the value directly.
        if (definedFacets.size() > 0) {
            switch (typeName) {
                case DOUBLE: {
                    DoubleDatatypeValidator rDouble = new DoubleDatatypeValidator(baseValidator, definedFacets, false);
                    rDouble.validate(value, null);
                    break;
                }

                case FLOAT: {
                    FloatDatatypeValidator rFloat = new FloatDatatypeValidator(baseValidator, definedFacets, false);
                    rFloat.validate(value, null);
                    break;
                }

                case STRING: {
                    StringDatatypeValidator rString = new StringDatatypeValidator(baseValidator, definedFacets, false);
                    rString.validate(value, null);
                    break;
                }

                case BOOLEAN: {
                    BooleanDatatypeValidator rBoolean =
                            new BooleanDatatypeValidator(baseValidator, definedFacets, false);

                    // Lowercased with the default locale, so "TRUE" is checked as "true".
                    rBoolean.validate(value.toLowerCase(Locale.getDefault()), null);
                    break;
                }

                case INTEGER:
                case BYTE:
                case SHORT:
                case DECIMAL:
                case LONG: {
                    DecimalDatatypeValidator rNumber =
                           new DecimalDatatypeValidator(baseValidator, definedFacets, false);

                    rNumber.validate(value, null);
                    break;
                }
                // A type not named in the cases above passes without any check when facets are
                // present.
                default:
                    break;
   			}

        } else {
            // Booleans are lowercased here too, so both paths accept the same spellings.
            baseValidator.validate(typeName == ScmDataTypes.BOOLEAN ? value.toLowerCase(Locale.getDefault()) : value, null);
        }
    }

    /**
     * This method converts the input facet array to a Hashtable
     * @param facetArr input array which contains all facets.
     * @return Facets in the form of a Hashtable <facet name, facet value>.
     */
    private static Hashtable getDefinedFacets(XSFacet[] facetArr)
    {
        Hashtable definedFacets = new Hashtable();

        // A null or empty array gives an empty table, which sends validate down the base-validator
        // path.
        if (facetArr != null && facetArr.length > 0) {
            for (XSFacet facet : facetArr) {
                XSFacetType facetType = facet.getType();
                String facetValue = facet.getValue().toString();

                // Enum.valueOf throws IllegalArgumentException for an unknown choice string;
                // validateProperty does not catch it, so it reaches the caller.
                switch (XSFacetType.XSFacetTypeChoice.valueOf(facetType.getChoice())) {
                    case PATTERN:
                        definedFacets.put("pattern", facetValue);
                        break;
                    // Enumeration values gather into one Vector, e.g. facets "a", "b", "c" give
                    // [a, b, c]; for every other facet kind a repeat overwrites, so the last one
                    // wins.
                    case ENUMERATION:
                        Vector enums = (Vector)definedFacets.get("enumeration");
                        if (enums == null) {
                            enums = new Vector();
                        }
                        enums.add(facetValue);
                        definedFacets.put("enumeration", enums);
                        break;
                    case LENGTH:
                        definedFacets.put("length", facetValue);
                        break;
                    case MINLENGTH:
                        definedFacets.put("minLength", facetValue);
                        break;
                    case MAXLENGTH:
                        definedFacets.put("maxLength", facetValue);
                        break;
                    case TOTALDIGITS:
                        definedFacets.put("totalDigits", facetValue);
                        break;
                    case FRACTIONDIGITS:
                        definedFacets.put("fractionDigits", facetValue);
                        break;
                    case MININCLUSIVE:
                        definedFacets.put("minInclusive", facetValue);
                        break;
                    case MINEXCLUSIVE:
                        definedFacets.put("minExclusive", facetValue);
                        break;
                    case MAXINCLUSIVE:
                        definedFacets.put("maxInclusive", facetValue);
                        break;
                    case MAXEXCLUSIVE:
                        definedFacets.put("maxExclusive", facetValue);
                        break;
                    case WHITESPACE:
                        definedFacets.put("whiteSpace", facetValue);
                        break;
                    default:
                        // ignore
                        break;
                }
            }
        }

        return definedFacets;
    }
}
