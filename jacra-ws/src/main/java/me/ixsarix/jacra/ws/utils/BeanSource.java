/*
 * An empty managed singleton bean with no fields or methods.
 */
package me.ixsarix.jacra.ws.utils;

import javax.annotation.ManagedBean;
import javax.inject.Singleton;

@ManagedBean
@Singleton
public class BeanSource {

}
