/*
 * Stand-in for Project Wonder's ERXDynamicElement, written from this project's callers: an element
 * that reads its bindings in the current component and renders its children in order.
 */
package er.extensions.components;

import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class ERXDynamicElement extends WOElement {

    protected static final Logger log = Logger.getLogger(ERXDynamicElement.class);
    private final NSDictionary<String, WOAssociation> associations;
    private final NSMutableArray<WOElement> children;

    public ERXDynamicElement(String name, NSDictionary<String, WOAssociation> associations, WOElement template) {
        this(name, associations, new NSMutableArray<WOElement>());
        if (template != null)
            children.add(template);
    }

    public ERXDynamicElement(String name, NSDictionary<String, WOAssociation> associations, NSMutableArray<WOElement> children) {
        this.associations = associations;
        this.children = children;
    }

    public String stringValueForBinding(String binding, WOComponent component) {
        Object value = valueForBinding(binding, component);
        return value == null ? null : value.toString();
    }

    /**
     * Only text equal to "true", ignoring case, gives true in this stub, so a bound 1 or "yes"
     * reads as false; Project Wonder's reading of boolean bindings counts such values as true.
     */
    public boolean booleanValueForBinding(String binding, boolean defaultValue, WOComponent component) {
        Object value = valueForBinding(binding, component);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    private Object valueForBinding(String binding, WOComponent component) {
        WOAssociation association = associations.objectForKey(binding);
        return association == null ? null : association.valueInComponent(component);
    }

    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        if (children != null)
            for (WOElement child : children)
                child.appendToResponse(response, context);
    }

}
