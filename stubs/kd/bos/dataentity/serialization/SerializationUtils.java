// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils: JSON by fields, through fastjson2.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, JSONWriter.Feature.FieldBased);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type, JSONReader.Feature.FieldBased);
    }
}
