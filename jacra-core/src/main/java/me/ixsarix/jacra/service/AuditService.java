/*
 * Persists audit events, each in a transaction of its own that commits apart from the caller's.
 */
package me.ixsarix.jacra.service;

import javax.annotation.security.PermitAll;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import me.ixsarix.jacra.model.jpa.AuditEventEntity;

@Stateless
public class AuditService {

	@PersistenceContext
	private EntityManager em;
	
	/**
	 * REQUIRES_NEW suspends any caller transaction, so the event is committed when this method
	 * returns even if the caller later rolls back.
	 */
	@PermitAll
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void create(AuditEventEntity entity) {
		em.persist(entity);
	}

}
