/*
 * Decides from a Graph user's assigned licenses whether license counting should skip that user.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.microsoft.graph.models.User;

import java.util.List;
import java.util.stream.Collectors;

public class ExchangeUtils {

    public static final String LABEL_CONTACT = "Contacts";

    /**
     * True only when every assigned SKU id, as a string, is in STUDENT_LICENSE_SKU_ID_SET: ids {A}
     * with A in the set give true, and {A, B} with B outside give false. A null user or an empty
     * license list gives false.
     */
    public static boolean shouldIgnoreLicenseCounting(User user) {
        if (user == null || user.getAssignedLicenses() == null || user.getAssignedLicenses().isEmpty()) {
            return false;
        }
        List<String> assignLicensesSkuIds = user.getAssignedLicenses().stream().map(l -> l.getSkuId().toString()).collect(Collectors.toList());
        return Office365LibraryConstants.STUDENT_LICENSE_SKU_ID_SET.containsAll(assignLicensesSkuIds);
    }

}
