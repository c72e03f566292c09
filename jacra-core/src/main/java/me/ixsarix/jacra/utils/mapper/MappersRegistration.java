/*
 * Builds Orika mappers between the report and user entities and their web models, and exposes them
 * as CDI producers. mapperFactory creates a factory with the Javassist strategy subclass,
 * registers both class maps and a DateTime object factory. userMapper and reportMapper each call
 * mapperFactory as a plain method and ask the result for a bound facade. Every class handed to
 * Orika is first looked up again through this bean's own class loader.
 */
package me.ixsarix.jacra.utils.mapper;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Singleton;

import ma.glasnost.orika.BoundMapperFacade;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.ObjectFactory;
import ma.glasnost.orika.impl.DefaultMapperFactory;

import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.model.jpa.UserEntity;
import me.ixsarix.jacra.utils.ReportMapper;
import me.ixsarix.jacra.utils.UserMapper;
import me.ixsarix.jacra.web.model.ReportWeb;
import me.ixsarix.jacra.web.model.UserWeb;

import org.joda.time.DateTime;

@ManagedBean
@ApplicationScoped
public class MappersRegistration {

    @Produces
    @Singleton
    public MapperFactory mapperFactory() throws ClassNotFoundException {
        MapperFactory factory = new DefaultMapperFactory.Builder().compilerStrategy(new EarClassLoaderJavassistCompilerStrategy()).build();
        factory.classMap(reloadClass(ReportEntity.class), reloadClass(ReportWeb.class))
                .byDefault()
                .register();
        factory.classMap(reloadClass(UserEntity.class), reloadClass(UserWeb.class))
                .fieldMap("version", "databaseVersion").aToB().add()
                .byDefault()
                .register();
        // When Orika needs a new DateTime it builds one from the source value instead of calling a
        // no-arg constructor.
        factory.registerObjectFactory(new DateTimeFactory(), DateTime.class);
        return factory;
    }

    @Produces
    @Singleton
    @UserMapper
    public BoundMapperFacade<UserEntity, UserWeb> userMapper() throws ClassNotFoundException {
        // Calling mapperFactory directly builds a whole new factory for this facade rather than
        // reusing the produced singleton.
        return mapperFactory().getMapperFacade(reloadClass(UserEntity.class), reloadClass(UserWeb.class));
    }

    @Produces
    @Singleton
    @ReportMapper
    public BoundMapperFacade<ReportEntity, ReportWeb> reportMapper() throws ClassNotFoundException {
        return mapperFactory().getMapperFacade(reloadClass(ReportEntity.class), reloadClass(ReportWeb.class));
    }

    private <T> Class<T> reloadClass(Class<T> source) throws ClassNotFoundException {
        // Looks the class up by name in this bean's class loader, so the returned Class can differ
        // from source when another loader defined it. The unchecked cast relies on the name being
        // unchanged.
        return (Class<T>) getClass().getClassLoader().loadClass(source.getName());
    }

    /**
     * Uses Joda's Object constructor, which accepts values such as a Date, a Long or another
     * instant.
     */
    static class DateTimeFactory implements ObjectFactory<DateTime> {

        @Override
        public DateTime create(Object source, MappingContext mappingContext) {
            return new DateTime(source);
        }
    }

}
