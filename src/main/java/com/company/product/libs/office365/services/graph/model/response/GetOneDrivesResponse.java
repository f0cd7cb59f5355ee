/*
 * Keeps a list of Graph drives in a final field without copying or null checks, so getDrives
 * returns exactly what the constructor received.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Drive;

import java.util.List;

public class GetOneDrivesResponse {
    private final List<Drive> drives;

    public GetOneDrivesResponse(List<Drive> drives) {
        this.drives = drives;
    }

    public List<Drive> getDrives() {
        return drives;
    }
}
