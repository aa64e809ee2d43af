/*
 * Contract for models with an active flag and a deactivation timestamp, which BaseListener keeps
 * in step on insert and update.
 */
package com.norlelio.task.adapters;

import java.util.Date;

public interface DeactivatableModel {
    Boolean getActive();
    void setActive(Boolean active);
    Date getDeactivatedAt();
    void setDeactivatedAt(Date deactivatedAt);
}
