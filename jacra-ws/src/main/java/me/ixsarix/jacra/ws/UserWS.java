/*
 * Publishes a SOAP service named users whose list operation returns the injected UserWebService's
 * findAll result, with the handlers from password-protecting-ws-chain.xml run on every message of
 * each call.
 */
package me.ixsarix.jacra.ws;

import java.util.List;

import javax.inject.Inject;
import javax.jws.HandlerChain;
import javax.jws.WebMethod;
import javax.jws.WebService;

import me.ixsarix.jacra.web.model.UserWeb;
import me.ixsarix.jacra.web.service.UserWebService;

@HandlerChain(file="password-protecting-ws-chain.xml")
@WebService(serviceName = "users")
public class UserWS {

    @Inject
    private UserWebService usersWeb;

    @WebMethod
    public List<UserWeb> list () {
        return usersWeb.findAll();
    }
}
