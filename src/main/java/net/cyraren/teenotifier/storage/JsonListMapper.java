package net.cyraren.teenotifier.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

/**
 * Clase que realiza la serializacion/deserializacion de una lista de un tipo generico en formato JSON
 */
public class JsonListMapper {

    ObjectMapper mapper;
    private Class elementType;

    /**
     * elementType fixes the element class for every fromJson call on this instance.
     */
    public JsonListMapper(Class elementType) {
        this.elementType = elementType;
        this.mapper = new ObjectMapper();

        /* Hacemos que la deserializacion sea un poco flexible para que no de error si el JSON
           que viene en la cadena contiene propiedades que la clase no tiene */
        this.mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Serializa una lista de objetos
     * @param list lista con los objetos a serializar
     * @return los objetos serializados JSON
     * @throws IOException En caso de error al serializar los objetos
     */
    public String toJson(List list) throws IOException {
        return mapper.writeValueAsString(list);
    }

    /**
     * Deserializa una cadena de objetos JSON
     * @param tees cadena con los objetos JSON
     * @return la lista deserializada
     * @throws IOException En caso de error al deserializar los objetos
     */
    public ArrayList fromJson(String tees) throws IOException {
        // Passing elementType builds ArrayList<elementType>, so elements come back as instances of
        // that class instead of generic maps. Callers that cast the result to a typed list rely on
        // this.
        JavaType type = mapper.getTypeFactory().constructCollectionType(ArrayList.class, elementType);
        return mapper.readValue(tees, type);
    }
}
