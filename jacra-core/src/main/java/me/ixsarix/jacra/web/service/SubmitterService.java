/*
 * Provides JPA data access for report submitters. It finds them by name (the entity's primary
 * key), by a set of names, by a name pattern or by notification settings, and it creates and
 * counts them. Most methods allow the RunAs identities of the calling web services, such as
 * JAcraReportWebService and JAcraGroupWebService. create persists within the caller's transaction,
 * while createNow runs in a separate one.
 */
package me.ixsarix.jacra.web.service;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Root;
import javax.validation.constraints.NotNull;

import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity_;
import me.ixsarix.jacra.model.jpa.UserSettings;
import me.ixsarix.jacra.model.jpa.UserSettings_;
import me.ixsarix.jacra.notification.NotificationPeriodicity;
import me.ixsarix.jacra.utils.QueryUtils;

import org.apache.commons.lang3.StringUtils;

@Stateless
@RolesAllowed({"JAcraSubmitterWebService"})
public class SubmitterService {

    @PersistenceContext
    private EntityManager em;

    @RolesAllowed({"JAcraNotificationService", "JAcraUserAdministrator", "JAcraSubmitterWebService", "JAcraReportWebService", "JAcraGroupWebService"})
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Optional<ReportSubmitterEntity> findOne(@NotNull String name) {
        // em.find looks up by primary key and returns null when no row exists, which becomes an
        // empty Optional.
        ReportSubmitterEntity found = em.find(ReportSubmitterEntity.class, name);
        return Optional.ofNullable(found);
    }
    
    @RolesAllowed({"JAcraSubmitterWebService", "JAcraGroupWebService"})
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<ReportSubmitterEntity> findSeveral(@NotNull Collection<String> members) {
        CriteriaBuilder b = em.getCriteriaBuilder();
        CriteriaQuery<ReportSubmitterEntity> query = b.createQuery(ReportSubmitterEntity.class);
        Root<ReportSubmitterEntity> submitters = query.from(ReportSubmitterEntity.class);
        
        // Builds an IN clause with one value per member name; names without a submitter simply
        // match no row, and a repeated name still returns its submitter once.
        CriteriaBuilder.In<String> namesMatcher = b.in(submitters.get(ReportSubmitterEntity_.name));
        members.forEach(namesMatcher::value);
        query.select(submitters).where(namesMatcher);
        return em.createQuery(query).getResultList();
        
    }
    
    @RolesAllowed({"JAcraUserAdministrator", "JAcraSubmitterWebService"})
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<ReportSubmitterEntity> findAll() {
        return QueryUtils.findAll(em, ReportSubmitterEntity.class);
    }
    
    @PermitAll
    public boolean exists(@NotNull String name) {
        return QueryUtils.exists(em, ReportSubmitterEntity.class, ReportSubmitterEntity_.name, name);
    }
    
    @PermitAll
    public long count() {
        CriteriaBuilder builder = em.getCriteriaBuilder();
        CriteriaQuery<Long> query = builder.createQuery(Long.class);
        Root<ReportSubmitterEntity> from = query.from(ReportSubmitterEntity.class);
        query.select(builder.count(from));
        return em.createQuery(query).getSingleResult();
    }

    @RolesAllowed({"JAcraSubmitterWebService", "JAcraReportWebService"})
    public ReportSubmitterEntity create(String submitterName) {
        ReportSubmitterEntity entity = new ReportSubmitterEntity();
        entity.setName(submitterName);
        // The new entity joins the active persistence context, so when ReportWebService creates a
        // missing owner it is stored in the same transaction as the report.
        em.persist(entity);
        return entity;
    }

    @RolesAllowed({"JAcraSubmitterWebService", "JAcraReportWebService"})
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ReportSubmitterEntity createNow(String submitterName) {
        // create is called directly, not through the container proxy, so it runs inside the
        // REQUIRES_NEW transaction started for createNow, and its own interceptors are not applied
        // again.
        return create(submitterName);
    }

    @RolesAllowed({"JAcraUserAdministrator", "JAcraSubmitterWebService"})
    public List<ReportSubmitterEntity> searchByName(@NotNull String namePattern) {
        CriteriaBuilder builder = em.getCriteriaBuilder();
        CriteriaQuery<ReportSubmitterEntity> query = builder.createQuery(ReportSubmitterEntity.class);
        Root<ReportSubmitterEntity> from = query.from(ReportSubmitterEntity.class);
        // A blank pattern leaves the query without a WHERE clause, so every submitter is returned.
        if (!StringUtils.isBlank(namePattern)) {
            query.where(builder.like(from.get(ReportSubmitterEntity_.name), QueryUtils.likePattern(namePattern)));
        }
        return em.createQuery(query).getResultList();
    }

    @RolesAllowed({"JAcraNotificationService", "JAcraSubmitterWebService"})
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<String> findNotificationCapableIds(@NotNull NotificationPeriodicity periodicity) {
        CriteriaBuilder b = em.getCriteriaBuilder();
        CriteriaQuery<String> query = b.createQuery(String.class);
        Root<ReportSubmitterEntity> submitter = query.from(ReportSubmitterEntity.class);
        // The join is an inner join, so submitters without a settings row are never selected.
        Join<ReportSubmitterEntity, UserSettings> nConfig = submitter.join(ReportSubmitterEntity_.settings);
        // Grouping by name makes each submitter name appear once, even if the join produced
        // several rows for it.
        query
            .select(submitter.get(ReportSubmitterEntity_.name))
            .where(b.and(
                b.isNotNull(submitter.get(ReportSubmitterEntity_.email)),
                b.equal(nConfig.get(UserSettings_.periodicity), periodicity)
            ))
            .groupBy(submitter.get(ReportSubmitterEntity_.name));
        return em.createQuery(query).getResultList();
    }

}
