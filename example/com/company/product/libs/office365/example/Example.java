/*
 * Runs the library once against a tenant and prints what it finds. It signs the app in and prints
 * which permissions it holds. It then lists users with their mailbox types, groups with member
 * counts, teams with licensed members and channels, and last the SharePoint sites and their
 * subsites with their members. ExchangeGraphService is opened in try-with-resources, so it is
 * closed after the last site. The user list read early is used twice more: as the ids passed to
 * site discovery and as the id-to-name map for printing. One mailboxTypes map is passed to the
 * team and site member calls alike.
 */
package com.company.product.libs.office365.example;

import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

/**
 * Reads the sample tenant that the stand-in in stubs/ serves, as the larger program does, down to
 * the licensed members of each site:
 * java Example [tenantId clientId clientSecret sharePointAdmin password].
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Only exactly five arguments replace the built-in values; any other count, including four
        // or six, falls back to all of them, so the values can't be given in part.
        String[] a = args.length == 5 ? args : new String[] {"7a1b2c3d-0000-4000-8000-00000000c0de",
            "5f3c1a2b-0000-4000-8000-0000000a9901", "sample-app-secret", "megan@contoso.onmicrosoft.com", "Megan-Admin-Pass-1"};
        // The fourth argument is the certificate; null makes the app sign in with the client
        // secret in a[2].
        ExchangeGraphHostInfo hostInfo = new ExchangeGraphHostInfo(a[0], a[1], a[2], null);
        LoggerInfo loggerInfo = new LoggerInfo(LoggerFactory.getLogger("office365"), LoggerFactory.getLogger("office365.dump"),
            LoggerFactory.getLogger("office365.exceptions"), false);
        try (ExchangeGraphService graph = new ExchangeGraphService(hostInfo, loggerInfo)) {
            System.out.println("Permissions: " + graph.getPermissionList());
            System.out.println("  user mailboxes " + graph.hasUserMailboxPermissions() + ", group mailboxes " + graph.hasGroupMailboxPermissions()
                + ", OneDrive " + graph.hasOneDrivePermissions() + ", SharePoint " + graph.hasSharePointPermissions()
                + ", Teams " + graph.hasTeamPermissions());

            // Kept in a variable because the list is used again below, for the site discovery ids
            // and for the name map.
            List<User> users = graph.getUsers().getUsers();
            System.out.println("Users:");
            for (User user : users) {
                System.out.println("  " + user.getUserPrincipalName() + " (" + user.getUserType() + ", mailbox "
                    + graph.getMailboxType(user.getId()) + ")");
            }

            System.out.println("Groups:");
            for (Group group : graph.getGroups().getGroups()) {
                System.out.println("  " + group.getDisplayName() + ": " + graph.getGroupMembers(group.getId()).size() + " members");
            }

            Map<String, String> mailboxTypes = new ConcurrentHashMap<>();
            System.out.println("Teams:");
            for (Team team : graph.getTeams(4).getTeams()) {
                // Each team gets a fresh HashMap, while mailboxTypes is shared across all teams
                // and, later, all sites.
                System.out.println("  " + team.getDisplayName() + ": licensed members " + graph.getMembersOfTeam(team.getId(), mailboxTypes, new HashMap<>(), 4)
                    + ", channels " + graph.getChannelsOfTeam(team.getId()).stream().map(c -> c.getDisplayName()).toList());
            }

            List<String> userIds = users.stream().map(User::getId).toList();
            // Besides the app credentials, site discovery needs the SharePoint admin name and
            // password in a[3] and a[4]. It returns the sites and one SharePointOnlineService per
            // domain prefix, which the member calls below reuse.
            GetSharePointsResponse sites = graph.getSharePointSites(a[3], a[4], userIds, hostInfo, 4);
            Map<String, String> names = new HashMap<>();
            users.forEach(user -> names.put(user.getId(), user.getUserPrincipalName()));
            Map<String, SharePointOnlineService> services = sites.getDomainSharePointOnlineServiceMap();
            System.out.println("Sites (SharePoint sign-in for " + services.keySet() + ") with their licensed members:");
            for (Site site : sites.getSites()) {
                // Members come back as user ids and are printed as principal names through the
                // names map; null parentMembers marks a top-level site.
                List<String> members = graph.collectMembersOfSite(site, a[3], a[4], hostInfo, services, null, mailboxTypes, null, false);
                System.out.println("  " + site.getWebUrl() + " " + members.stream().map(names::get).sorted().toList());
                // The supplier is polled for cancellation: () -> false never cancels, while one
                // returning true makes the call give an empty list.
                for (Site subSite : graph.getSubSitesByParentId(site.getId(), () -> false)) {
                    // a subsite gets its parent's members unless it has role assignments of its own
                    List<String> subSiteMembers = graph.collectMembersOfSite(subSite, a[3], a[4], hostInfo, services, null, mailboxTypes, members, false);
                    System.out.println("    " + subSite.getWebUrl() + " " + subSiteMembers.stream().map(names::get).sorted().toList());
                }
            }
        }
    }
}
