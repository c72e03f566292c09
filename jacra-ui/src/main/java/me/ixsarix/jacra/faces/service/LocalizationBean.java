/*
 * Holds the session's display language. At creation it uses the user's saved setting, or the
 * browser's accepted locales when the user is anonymous or has no setting. The supported
 * languages, and the locales each one answers to, come from the Language enum. A static map from
 * locale to language serves the accepted-locale lookup, while saved tags go through fromLocale.
 * save writes the current choice back to the user's settings.
 */
package me.ixsarix.jacra.faces.service;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.ejb.EJBAccessException;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.Instance;
import javax.faces.context.ExternalContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.transaction.Transactional;
import javax.validation.constraints.NotNull;

import me.ixsarix.jacra.model.jpa.UserSettings;
import me.ixsarix.jacra.web.service.SubmitterWebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ManagedBean
@SessionScoped
public class LocalizationBean implements Serializable {
	
    private static final Logger log = LoggerFactory.getLogger(LocalizationBean.class);
	private static final long serialVersionUID = 3686843919391130576L;
	/**
	 * Built when the class loads. A locale listed under two languages makes buildLanguageCache
	 * throw, and the class then cannot load.
	 */
	private static final ImmutableMap<Locale, Language> LANGUAGE_CACHE = buildLanguageCache();
	
	/**
	 * locale is the one stored and used for display. locales are all the locales that map to this
	 * language, including the language-only form such as ru.
	 */
	public enum Language {
		ENGLISH_UK("English (UK)", Locale.UK, 
				Arrays.asList(Locale.UK, new Locale("en"))), 
		RUSSIAN("Русский", new Locale("ru", "RU"), 
			Arrays.asList(new Locale("ru", "RU"), new Locale("ru")));
		
		private final String title;
		private final Locale locale;
		private final List<Locale> locales;
		
		public String getTitle() {
			return title;
		}

		public Locale getLocale() {
			return locale;
		}

		public List<Locale> getLocales() {
			return locales;
		}

		Language(String title, Locale locale, List<Locale> locales) {
			this.title = title;
			this.locale = locale;
			this.locales = locales;
		}
	}
	
	@Inject
	private transient Instance<ExternalContext> extCtx;
	@Inject private CurrentUser currentUser;
	@Inject private SubmitterWebService submitters;
	@NotNull private Language language;
	
	@PostConstruct
	public void init() {
		log.info("Localization bean created");
		// An anonymous user has no settings, so only the request's locales decide.
		if (!currentUser.isAuthenticated()) {
			language = bestLocaleAccepted();
			return;
		}
		UserSettings settings = submitters.getOrCreateSettings();
		String chosen = settings.getLocale();
		// With no saved locale, the detected language's tag, for example en-GB, is written into
		// the settings object.
		if (chosen == null) {
			language = bestLocaleAccepted();
			settings.setLocale(language.getLocale().toLanguageTag());
		} else {
			Locale l = Locale.forLanguageTag(chosen);
			language = fromLocale(l);
		}
	}
	
	@Transactional(Transactional.TxType.REQUIRED)
	public void save() {
		if (currentUser.isDemo()) {
			throw new EJBAccessException("Demo user cannot change localization settings");
		}
		Locale locale = language.getLocale();
		submitters.getOrCreateSettings().setLocale(locale.toLanguageTag());
	}
	
    public List<Language> getSupported() {
        return Arrays.asList(Language.values());
    }
	
    public Locale getLocale() {
    	return getLanguage().getLocale();
    }
    
	/**
	 * Matches exact locales only. A saved tag ru-RU gives RUSSIAN, while fr or en-US match nothing
	 * and fall back to ENGLISH_UK.
	 */
	protected Language fromLocale(Locale locale) {
		for(Language lang: Language.values()) {
			for(Locale l: lang.getLocales()) {
				if (Objects.equals(locale, l)) {
					return lang;
				}
			}
		}
		return Language.ENGLISH_UK;
	}
    
	/**
	 * Walks the accepted locales in the order the request supplies them and returns the first one
	 * found in the map. For de-DE followed by ru the result is RUSSIAN; for fr alone it is the
	 * default.
	 */
	protected Language bestLocaleAccepted() {
		Iterator<Locale> iterator = extCtx.get().getRequestLocales();
		while(iterator.hasNext()) {
			Locale current = iterator.next();
			Language found = LANGUAGE_CACHE.get(current);
			if (found != null)
				return found;
		}
		return getDefaultLanguage();
	}

	protected Language getDefaultLanguage() {
		return Language.ENGLISH_UK;
	}
	
	private static ImmutableMap<Locale, Language> buildLanguageCache() {
		Map<Locale, Language> result = new HashMap<>();
		for(Language lang: Language.values()) {
			for (Locale loc: lang.getLocales()) {
				Language prev = result.putIfAbsent(loc, lang);
				if (prev != null) {
					throw new IllegalStateException("Duplicating locale set for Language enum: " + prev.name() + " vs " + lang.name());
				}
			}
		}
		return ImmutableMap.copyOf(result);
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

}
