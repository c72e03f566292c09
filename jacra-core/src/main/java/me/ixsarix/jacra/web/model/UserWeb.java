/*
 * Extends User with a database version. Lombok generates the accessors, and ConstructorProperties
 * lets bean tools bind "databaseVersion" to the all-args constructor parameter.
 */
package me.ixsarix.jacra.web.model;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import me.ixsarix.jacra.model.User;

@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "databaseVersion"
})))
@EqualsAndHashCode(callSuper = true)
@ToString(of = "databaseVersion")
public class UserWeb extends User {

    private long databaseVersion;
}
