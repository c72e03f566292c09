/*
 * Masks password values in SOAP responses before they leave. handleMessage runs once for the
 * request and once for the response on one shared message context. The first pass plants a marker
 * property; the second pass finds it and rewrites the text inside every password element of the
 * body. Faults pass through untouched, and processing always continues.
 */
package me.ixsarix.jacra.ws.handler;

import static java.lang.Boolean.TRUE;

import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserPasswordErasingHandler implements SOAPHandler<SOAPMessageContext> {

    private static final Logger log = LoggerFactory.getLogger(UserPasswordErasingHandler.class);
    private static final String ERASING_HANDLER_REQUEST_MARK = "me.ixsarix.jacra.ws.request.marked";
    
    @Override
    public Set<QName> getHeaders() {
        // Null means the handler claims no SOAP headers.
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // On the request pass, putIfAbsent stores TRUE and returns null; on the response pass it
        // returns the stored TRUE, so the two directions are told apart without reading the
        // outbound flag.
        Object previous = context.putIfAbsent(ERASING_HANDLER_REQUEST_MARK, TRUE);
        if (TRUE.equals(previous)) {
            log.trace("Response with password removal mark obtained");
            clearPassword(context.getMessage());
            log.trace("Password removed from SOAP body");
        } else {
            log.trace("Request is marked for password removal");
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(MessageContext context) {
        
    }
    
    private void clearPassword(SOAPMessage message) {
        try {
            SOAPBody body = message.getSOAPBody();
            // Matches elements named password at any depth in the body.
            NodeList nodes = body.getElementsByTagName("password");
            for (int i=0; i<nodes.getLength(); ++i) {
                Node node = nodes.item(i);
                // Each child node gets the text "(secured)", so a value split over several text
                // nodes is masked piece by piece.
                replaceText(node.getChildNodes(), "(secured)");             
            }
        } catch (SOAPException e) {
            // If the body cannot be read, the error is logged and the response goes out unmasked.
            log.error("Error processing SOAP request password removal", e);
        }
    }
    
    private void replaceText(NodeList childNodes, String newContent) {
        for (int i=0; i<childNodes.getLength(); ++i) {
            Node node = childNodes.item(i);                 
            node.setTextContent(newContent);
        }
    }
}
