/*
 * Static JPA metamodel for UserEntity, adding the roles element collection to the inherited
 * attributes.
 */
package me.ixsarix.jacra.model.jpa;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserEntity.class)
public abstract class UserEntity_ extends ReportSubmitterEntity_ {

	public static volatile SetAttribute<UserEntity, String> roles;

}
