/**
 * The persisted models. The session filters of the deactivatable models
 * (TaskAdapter.openSession) are defined here: hibernate.cfg.xml maps this
 * package before the classes that name them.
 */
@FilterDefs(
    {
        @FilterDef(name="DeactivatedExclude", parameters=@ParamDef(name="value", type="boolean"), defaultCondition="active = :value"),
        @FilterDef(name="DeactivatedOnly", parameters=@ParamDef(name="value", type="boolean"), defaultCondition="active = :value")
    }
)
package com.norlelio.task.models;

import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.FilterDefs;
import org.hibernate.annotations.ParamDef;
