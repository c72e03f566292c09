/*
 * Static JPA metamodel for User; it declares no attributes for criteria queries.
 */
package me.ixsarix.jacra.model;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel (User.class)
public abstract class User_ {
}
