package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.core.segregation.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The example's entity: its id field is named identifier, as getOne expects.
 */
@Entity
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Person implements Identifiable<String> {

    /**
     * getOne filters on this field name, so renaming it breaks filters on "identifier".
     */
    @Id
    private String identifier;

    private String name;
}
