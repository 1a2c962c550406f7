/*
 * Converts between engine variable values and their REST form in both directions through one list
 * of converters, filled once in the constructor. createRestVariable chooses a converter by the
 * Java class of the value, while getVariableValue chooses one by the type name the RestVariable
 * carries. Each nested converter pairs one type name with one Java class. Values pass through
 * unchanged except dates, which become text, and numbers read back, which are narrowed to the
 * named type. Type mismatches and unknown names end in a BadRequestException.
 */
package com.welvaren.service.runtime;

import com.welvaren.model.runtime.RestVariable;
import com.welvaren.model.runtime.RestVariable.RestVariableScope;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.util.ISO8601Utils;
import com.welvaren.variable.rest.RestVariableConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Turns variable values into {@link RestVariable}s and back. The types a RestVariable names are
 * "string", "integer", "short", "long", "double", "boolean" and "date" (ISO 8601 text). A value of
 * another Java type is given as it is, without a type; a RestVariable without a type gives its
 * value as the JSON reader made it.
 */
@Component
public class RestVariableFactory {

    /**
     * Both lookups scan this list in order and stop at the first match, so order would decide only
     * if two converters overlapped; the seven added here name distinct types and match unrelated
     * classes.
     */
    protected List<RestVariableConverter> converters = new ArrayList<RestVariableConverter>();

    public RestVariableFactory() {
        converters.add(new StringRestVariableConverter());
        converters.add(new IntegerRestVariableConverter());
        converters.add(new ShortRestVariableConverter());
        converters.add(new LongRestVariableConverter());
        converters.add(new DoubleRestVariableConverter());
        converters.add(new BooleanRestVariableConverter());
        converters.add(new DateRestVariableConverter());
    }

    /**
     * A null value leaves both value and type unset, so it reads back as null with no type. A
     * value of an unlisted class, such as a BigDecimal, is stored as it is with no type. Otherwise
     * the chosen converter writes the value and its type name is set.
     */
    public RestVariable createRestVariable(String name, Object value, RestVariableScope scope) {
        RestVariable restVariable = new RestVariable();
        restVariable.setName(name);
        restVariable.setVariableScope(scope);

        if (value != null) {
            RestVariableConverter converter = getConverterForValue(value);
            if (converter != null) {
                converter.convertVariableValue(value, restVariable);
                restVariable.setType(converter.getRestTypeName());
            } else {
                restVariable.setValue(value);
            }
        }
        return restVariable;
    }

    /**
     * Returns the value of the variable as the type it names.
     *
     * @throws BadRequestException when the type is unknown or the value is not of that type
     */
    public Object getVariableValue(RestVariable restVariable) {
        // No type means no check or conversion: the stored value is returned whatever class it
        // holds.
        if (restVariable.getType() == null) {
            return restVariable.getValue();
        }

        for (RestVariableConverter converter : converters) {
            // Names are compared case-sensitively, so "Integer" or "STRING" fall through to the
            // exception below.
            if (converter.getRestTypeName().equals(restVariable.getType())) {
                return converter.getVariableValue(restVariable);
            }
        }
        throw new BadRequestException("Unknown variable type: '" + restVariable.getType() + "'");
    }

    protected RestVariableConverter getConverterForValue(Object value) {
        for (RestVariableConverter converter : converters) {
            // isInstance also matches subclasses, so a java.sql.Timestamp takes the date
            // converter; a null result makes createRestVariable store the raw value.
            if (converter.getVariableType().isInstance(value)) {
                return converter;
            }
        }
        return null;
    }

    /**
     * Builds the error from the format held in RestVariableConverter, filling in the variable
     * name, its current value and the expected type name, in that order.
     */
    protected static BadRequestException wrongType(RestVariable restVariable, String typeName) {
        return new BadRequestException(String.format(RestVariableConverter.ERROR_MESSAGE_EXTENDED,
                restVariable.getName(), restVariable.getValue(), typeName));
    }

    protected static class StringRestVariableConverter implements RestVariableConverter {

        public String getRestTypeName() {
            return "string";
        }

        public Class<?> getVariableType() {
            return String.class;
        }

        public Object getVariableValue(RestVariable result) {
            // Null passes as a string value; any non-String, such as the number 5, is rejected
            // rather than turned into "5".
            if (result.getValue() != null && !(result.getValue() instanceof String)) {
                throw wrongType(result, getRestTypeName());
            }
            return result.getValue();
        }

        public void convertVariableValue(Object variableValue, RestVariable result) {
            // From createRestVariable this is reached only with a String, since the converter was
            // picked by that class. ERROR_MESSAGE is the interface's format, given the value and
            // the type name.
            if (!(variableValue instanceof String)) {
                throw new BadRequestException(String.format(ERROR_MESSAGE, variableValue, getRestTypeName()));
            }
            result.setValue(variableValue);
        }
    }

    protected static class IntegerRestVariableConverter implements RestVariableConverter {

        public String getRestTypeName() {
            return "integer";
        }

        public Class<?> getVariableType() {
            return Integer.class;
        }

        public Object getVariableValue(RestVariable result) {
            if (result.getValue() == null) {
                return null;
            }
            // Any Number class is accepted and narrowed by intValue: 3.9 gives 3, and 4294967297L
            // gives 1 because only the low 32 bits are kept.
            if (!(result.getValue() instanceof Number)) {
                throw wrongType(result, getRestTypeName());
            }
            return ((Number) result.getValue()).intValue();
        }

        public void convertVariableValue(Object variableValue, RestVariable result) {
            if (!(variableValue instanceof Integer)) {
                throw new BadRequestException(String.format(ERROR_MESSAGE, variableValue, getRestTypeName()));
            }
            result.setValue(variableValue);
        }
    }

    protected static class ShortRestVariableConverter implements RestVariableConverter {

        public String getRestTypeName() {
            return "short";
        }

        public Class<?> getVariableType() {
            return Short.class;
        }

        public Object getVariableValue(RestVariable result) {
            if (result.getValue() == null) {
                return null;
            }
            // Any Number is narrowed by shortValue, which keeps the low 16 bits, so 70000 gives
            // 4464 (70000 - 65536) and 2.5 gives 2.
            if (!(result.getValue() instanceof Number)) {
                throw wrongType(result, getRestTypeName());
            }
            return ((Number) result.getValue()).shortValue();
        }

        public void convertVariableValue(Object variableValue, RestVariable result) {
            if (!(variableValue instanceof Short)) {
                throw new BadRequestException(String.format(ERROR_MESSAGE, variableValue, getRestTypeName()));
            }
            result.setValue(variableValue);
        }
    }

    protected static class LongRestVariableConverter implements RestVariableConverter {

        public String getRestTypeName() {
            return "long";
        }

        public Class<?> getVariableType() {
            return Long.class;
        }

        public Object getVariableValue(RestVariable result) {
            if (result.getValue() == null) {
                return null;
            }
            // Any Number becomes a long; a Double is truncated toward zero, so -1.7 gives -1.
            if (!(result.getValue() instanceof Number)) {
                throw wrongType(result, getRestTypeName());
            }
            return ((Number) result.getValue()).longValue();
        }

        public void convertVariableValue(Object variableValue, RestVariable result) {
            if (!(variableValue instanceof Long)) {
                throw new BadRequestException(String.format(ERROR_MESSAGE, variableValue, getRestTypeName()));
            }
            result.setValue(variableValue);
        }
    }

    protected static class DoubleRestVariableConverter implements RestVariableConverter {

        public String getRestTypeName() {
            return "double";
        }

        public Class<?> getVariableType() {
            return Double.class;
        }

        public Object getVariableValue(RestVariable result) {
            if (result.getValue() == null) {
                return null;
            }
            // Integer and Long values widen to double; a long above 2^53 may lose its lowest
            // digits.
            if (!(result.getValue() instanceof Number)) {
                throw wrongType(result, getRestTypeName());
            }
            return ((Number) result.getValue()).doubleValue();
        }

        public void convertVariableValue(Object variableValue, RestVariable result) {
            if (!(variableValue instanceof Double)) {
                throw new BadRequestException(String.format(ERROR_MESSAGE, variableValue, getRestTypeName()));
            }
            result.setValue(variableValue);
        }
    }

    protected static class BooleanRestVariableConverter implements RestVariableConverter {

        public String getRestTypeName() {
            return "boolean";
        }

        public Class<?> getVariableType() {
            return Boolean.class;
        }

        public Object getVariableValue(RestVariable result) {
            // Only a real Boolean is accepted; the text "true" or the number 1 throws.
            if (result.getValue() != null && !(result.getValue() instanceof Boolean)) {
                throw wrongType(result, getRestTypeName());
            }
            return result.getValue();
        }

        public void convertVariableValue(Object variableValue, RestVariable result) {
            if (!(variableValue instanceof Boolean)) {
                throw new BadRequestException(String.format(ERROR_MESSAGE, variableValue, getRestTypeName()));
            }
            result.setValue(variableValue);
        }
    }

    /**
     * Dates are ISO 8601 text in a RestVariable.
     */
    protected static class DateRestVariableConverter implements RestVariableConverter {

        public String getRestTypeName() {
            return "date";
        }

        public Class<?> getVariableType() {
            return Date.class;
        }

        public Object getVariableValue(RestVariable result) {
            if (result.getValue() == null) {
                return null;
            }
            // A value that is already a Date is returned as it is, without parsing.
            if (result.getValue() instanceof Date) {
                return result.getValue();
            }
            if (!(result.getValue() instanceof String)) {
                throw wrongType(result, getRestTypeName());
            }
            // Text that is not ISO 8601, such as "tomorrow", gives the same error as a non-text
            // value, provided the parser signals it with an IllegalArgumentException.
            try {
                return ISO8601Utils.parse((String) result.getValue());
            } catch (IllegalArgumentException e) {
                throw wrongType(result, getRestTypeName());
            }
        }

        public void convertVariableValue(Object variableValue, RestVariable result) {
            if (!(variableValue instanceof Date)) {
                throw new BadRequestException(String.format(ERROR_MESSAGE, variableValue, getRestTypeName()));
            }
            // The Date is stored as text, so the RestVariable holds a String while its type says
            // "date"; getVariableValue parses it back.
            result.setValue(ISO8601Utils.format((Date) variableValue, true));
        }
    }
}
