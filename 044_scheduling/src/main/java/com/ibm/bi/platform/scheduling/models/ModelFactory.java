/*
 * Builds model objects by reflection from JSON. Each model class must have a public constructor
 * that takes a single JsonObject. createModel looks that constructor up and invokes it; the Reader
 * and array variants parse the body with JsonParser first and then call createModel for each
 * element. isModel reports whether a type, or an array's component type, implements BaseModel. The
 * parameter-value helpers pick a concrete ParameterValue subclass from the keys present.
 */
package com.ibm.bi.platform.scheduling.models;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.parameters.ParameterHierarchicalValue;
import com.ibm.bi.platform.scheduling.models.parameters.ParameterRangeValue;
import com.ibm.bi.platform.scheduling.models.parameters.ParameterSimpleValue;
import com.ibm.bi.platform.scheduling.models.parameters.ParameterValue;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class ModelFactory
{

    /**
     * @param object
     * @param type
     * @return
     * @throws ScheduleException
     */
    @SuppressWarnings("unchecked")
    public static BaseModel createModel(JsonObject object, Class<?> type) throws ScheduleException
    {
        BaseModel model = null;
        // Array types are reduced to their component type, so Schedule[].class builds a single
        // Schedule.
        if (type.isArray())
        {
            type = type.getComponentType();
        }
        try
        {
            // getConstructor finds only public constructors. Every failure becomes
            // unexpected_error with status 500, including a ScheduleException thrown by the
            // constructor, which arrives wrapped in InvocationTargetException. That exception's
            // own status code is therefore not carried over.
            model = ((Class<? extends BaseModel>) type).getConstructor(JsonObject.class).newInstance(new Object[] { object });
        } catch (Exception e)
        {
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, e);
        }
        return model;
    }

    /**
     * @param bodyReader
     * @param type
     * @return
     * @throws ScheduleException
     */
    public static BaseModel createModel(Reader bodyReader, Class<?> type) throws ScheduleException
    {
        JsonParser parser = new JsonParser();
        try
        {
            // Only IOException is converted here; a body that parses to something other than an
            // object raises ClassCastException from this cast.
            return createModel((JsonObject) parser.parse(bodyReader), type);
        } catch (IOException e)
        {
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, e);
        }
    }

    /**
     * @param bodyReader
     * @param type
     * @return
     * @throws ScheduleException
     */
    public static BaseModel[] createBaseModelArray(Reader bodyReader, Class<?> type) throws ScheduleException
    {
        ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        try
        {
            JsonParser parser = new JsonParser();
            // Any failure, including a non-array body, a non-object element or a ScheduleException
            // from createModel, is wrapped again as unexpected_error by the catch below.
            JsonArray array = (JsonArray) parser.parse(bodyReader);
            for (Object o : array)
            {
                JsonObject json = (JsonObject) o;
                models.add(createModel(json, type));
            }
        } catch (Exception e)
        {
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, e);
        }

        // An empty JSON array gives an empty model array.
        return models.toArray(new BaseModel[] {});
    }

    @SuppressWarnings("unchecked")
    public static <M extends BaseModel> M[] createModelArray(JsonArray jsonArray, Class<M> type)
            throws ScheduleException
    {
        ArrayList<M> arrayList = new ArrayList<M>();

        for (Object artifact : jsonArray)
        {
            JsonObject jsonObj = (JsonObject) artifact;
            BaseModel model = ModelFactory.createModel(jsonObj, type);
            arrayList.add((M) model);
        }

        // Array.newInstance gives a real M[] (the zero-length array only sets the type), so
        // callers can use it without a cast. Unlike createBaseModelArray, failures are not
        // rewrapped here, and a non-object element throws ClassCastException.
        return arrayList.toArray((M[]) Array.newInstance(type, 0));
    }

    public static boolean isModel(Class<?> type)
    {
        boolean isModel = false;
        if (type.isArray())
        {
            type = type.getComponentType();
        }
        if (BaseModel.class.isAssignableFrom(type))
        {
            isModel = true;
        }
        return isModel;
    }

    public static ParameterValue createParameterValue(JsonObject json) throws ScheduleException
    {
        Class<? extends ParameterValue> clazz;
        // The range check comes first. {"start":1,"value":2} is a range, {"value":1,"subNodes":[]}
        // is hierarchical, and {"value":1} is simple.
        if (json.containsKey("start") || json.containsKey("end"))
        {
            clazz = ParameterRangeValue.class;
        } else if (json.containsKey("value") && json.containsKey("subNodes"))
        {
            clazz = ParameterHierarchicalValue.class;
        } else
        {
            clazz = ParameterSimpleValue.class;
        }
        return (ParameterValue) ModelFactory.createModel(json, clazz);
    }

    public static ParameterValue[] createParameterValueArray(JsonArray jsonArray) throws ScheduleException
    {
        // Element i of the output matches element i of the JSON array; an empty array gives an
        // empty result.
        ParameterValue[] value = new ParameterValue[jsonArray.size()];
        for (int i = 0; i < value.length; i++)
        {
            value[i] = createParameterValue(jsonArray.getObject(i));
        }
        return value;
    }

}
