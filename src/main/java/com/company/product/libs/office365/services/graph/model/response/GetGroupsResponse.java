/*
 * Holds a Graph group list in a final field without copying it, so a null list or later changes by
 * the caller show through getGroups.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Group;

import java.util.List;

public class GetGroupsResponse {

    private final List<Group> groups;

    public GetGroupsResponse(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
