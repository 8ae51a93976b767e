/*
 * Base for actions that carry a property map alongside the ID and target version. Two such actions
 * coalesce only when DataAction's class and ID check passes and both maps have equal key sets,
 * whatever their values.
 */
package com.solterio.dbconnect.actions;

import java.util.Map;

public abstract class PropertyMapAction extends DataAction {

    private final transient Map props;

    private static final long serialVersionUID = 1;

    protected PropertyMapAction(int oper, Object id, Map propertyMap, Number targetversion) {
        super(oper, id, targetversion);

        this.props = propertyMap;
    }

    public Map getPropertyMap() {
        return props;
    }

    public boolean canCoalesce(DataAction destination) {
        return super.canCoalesce(destination) && ((PropertyMapAction)destination).getPropertyMap().keySet().equals(props.keySet());
    }

}
