package ci.gouv.dgbf.extension.server.service.api.request;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Filtre d'une requête : ses critères.
 */
@Getter
@AllArgsConstructor
public class FilterDto {

    /**
     * getOne rejects a null or empty collection, a criterion without field, and a blank field
     * name.
     */
    private Collection<CriteriaDto> criterias;

    /**
     * Critère de filtre portant sur un champ.
     */
    @Getter
    @AllArgsConstructor
    public static class CriteriaDto {

        private FieldDto field;
    }

    /**
     * Champ d'un critère : son nom et sa valeur.
     */
    @Getter
    @AllArgsConstructor
    public static class FieldDto {

        private String name;

        private Object value;

        public String getValueAsString() {
            // A null value stays null instead of becoming the text "null".
            return value == null ? null : value.toString();
        }
    }
}
