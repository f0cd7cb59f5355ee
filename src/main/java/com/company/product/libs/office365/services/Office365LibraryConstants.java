package com.company.product.libs.office365.services;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static constants: Graph endpoints, resource app IDs, timeouts, sign-in error codes
 * and permission lists.
 */
public class Office365LibraryConstants {

    /**
     * The API version is part of the base URL, and the URL has no trailing slash.
     */
    public static final String PRODUCTION_GRAPH_ENDPOINT = "https://graph.microsoft.com/v1.0";

    public static final String BETA_GRAPH_ENDPOINT = "https://graph.microsoft.com/beta";

    public static final String MS_GRAPH_API_APP_ID = "00000003-0000-0000-c000-000000000000";

    public static final String EXCHANGE_ONLINE_APP_ID = "00000002-0000-0ff1-ce00-000000000000";

    public static final String SHAREPOINT_ONLINE_APP_ID = "00000003-0000-0ff1-ce00-000000000000";

    /**
     * 429 Too Many Requests has no constant in HttpURLConnection, so it is defined here.
     */
    public static final int HTTP_TOO_MANY_REQUESTS = 429;

    public static final String INVALID_REQUEST_CODE = "invalidRequest";

    /**
     * Timeout in milliseconds until a connection is established.
     */
    public static final int CONNECT_TIMEOUT_MS = 180000; //3 minutes

    /**
     * Defines the socket timeout (SO_TIMEOUT) in milliseconds, which
     * is the timeout for waiting for data or, put differently, a maximum period inactivity between two consecutive data packets
     */
    public static final int DEFAULT_SOCKET_TIMEOUT_MS = 600000; //10 minutes

    /**
     * Socket timeout (SO_TIMEOUT) in milliseconds used when the request can take a long time to be served.
     * The timeout for waiting for data or, put differently, a maximum period inactivity between two consecutive data packets
     */
    public static final int LONG_SOCKET_TIMEOUT_MS = 21600000;  //6 hours

    /**
     * Timeout in milliseconds used when requesting a connection from the connection manager.
     */
    public static final int CONNECTION_REQUEST_TIMEOUT_MS = 180000;


    /**
     * Error Code Microsoft will return when getting access token with credential require MFA
     */
    public static final String ERROR_ENABLED_MFA = "AADSTS50076";

    /**
     * Sign-in error codes from the Microsoft identity platform. Each carries the AADSTS prefix,
     * followed by the number for the cause its name gives.
     */
    public static final String ERROR_INVALID_CLIENT_SECRET = "AADSTS7000215";

    public static final String ERROR_INVALID_CLIENT_ID = "AADSTS700016";

    public static final String ERROR_MICROSOFT_ACCOUNT_USERS_ONLY = "AADSTS9002346";

    public static final String ERROR_SECRET_KEY_EXPIRED = "AADSTS7000222";

    public static final String ERROR_TENANT_NOT_FOUND = "AADSTS90002";

    /**
     * These are plain keys, not identity platform codes, so they have no AADSTS prefix.
     */
    public static final String ENABLED_MFA_ERROR = "EnabledMfaError";

    public static final String PERSONAL_MICROSOFT_ACCOUNT = "PersonalMicrosoftAccount";

    /**
     * This is only the leading text of the SharePoint message, and the field names follow the
     * colon. Match it with startsWith or contains, never equals.
     */
    public final static String DUPLICATE_VALUES_WERE_FOUND_IN_THE_FOLLOWING_FIELD = "The list item could not be added or updated because duplicate values were found in the following field(s) in the list:";

    /**
     * List contains permissions for creating and reading mail in a user mail box
     */
    public final static List<String> USER_MAILBOX_PERMISSIONS = Arrays.asList(
            "User.Read.All",
            "MailboxSettings.Read",
            "Notes.ReadWrite.All",
            "Mail.ReadWrite"
    );

    /**
     * List contains permissions for creating and reading mail in a group mail box
     */
    public final static List<String> GROUP_MAILBOX_PERMISSIONS = Arrays.asList(
            "User.Read.All",
            "MailboxSettings.Read",
            "Group.ReadWrite.All",
            "GroupMember.Read.All",
            "Notes.ReadWrite.All",
            "Files.ReadWrite.All"
    );
    /**
     * List contains permissions for creating and reading one drive
     */
    public final static List<String> ONE_DRIVE_PERMISSIONS = Arrays.asList(
            "User.Read.All",
            "Files.ReadWrite.All"
    );

    /**
     * Sites.FullControl.All is required here and is also in
     * OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS, so a union of the two lists holds it twice.
     * Arrays.asList lists are fixed-size: add or remove throws UnsupportedOperationException.
     */
    public final static List<String> SHARE_POINT_PERMISSIONS = Arrays.asList(
            "User.Read.All",
            "Group.ReadWrite.All",
            "Sites.ReadWrite.All",
            "Sites.FullControl.All",
            "Sites.Manage.All"
    );


    /**
     * List contains optional permissions for calendars and contacts in mailbox via Microsoft GRAPH API
     */
    public final static List<String> OPTIONAL_MAILBOX_PERMISSIONS = Arrays.asList(
            "Calendars.ReadWrite",
            "Contacts.ReadWrite"
    );

    /**
     * List contains optional permissions for Microsoft Exchange Online Service API
     */
    public final static List<String> OPTIONAL_EXCHANGE_ONLINE_PERMISSIONS = Collections.singletonList(
            "full_access_as_app"
    );

    /**
     * List contains optional permissions for full control to SharePoint sites
     */
    public final static List<String> OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS = Collections.singletonList(
            "Sites.FullControl.All"
    );

    /**
     * List contains permissions for teams
     */
    public final static List<String> TEAM_PERMISSIONS = Arrays.asList(
            "User.Read.All",
            "Group.ReadWrite.All",
            "Files.ReadWrite.All",
            "Team.ReadBasic.All",
            "TeamSettings.ReadWrite.All",
            "TeamsAppInstallation.ReadWriteAndConsentForTeam.All",
            "TeamMember.ReadWrite.All",
            "ChannelMessage.Read.All",
            "Channel.Create",
            "ChannelSettings.ReadWrite.All",
            "TeamsTab.ReadWrite.All",
            "TeamworkTag.ReadWrite.All"
    );

    /**
     * Set contains student license skuIds
     */
    public final static Set<String> STUDENT_LICENSE_SKU_ID_SET = new HashSet<>(Arrays.asList(
            "8fc2205d-4e51-4401-97f0-5c89ef1aafbb",
            "314c4481-f395-4525-be8b-2ec4bb1e9d91",
            "ee656612-49fa-43e5-b67e-cb1fdf7699df",
            "1164451b-e2e5-4c9e-8fa6-e5122d90dbdc",
            "d37ba356-38c5-4c82-90da-3d714f72a382",
            "05e8cabf-68b5-480f-a930-2143d472d959",
            "7cfd9a2b-e110-4c39-bf20-c6a3f36a3121",
            "18250162-5d87-4436-a834-d795c15c80f3",
            "46c119d4-0379-4a9d-85e4-97c66d3f909e",
            "31d57bc7-3a05-4867-ab53-97a17835a411",
            "a25c01ce-bab1-47e9-a6d0-ebe939b99ff9",
            "81441ae1-0b31-4185-a6c0-32b6b84d419f",
            "98b6e773-24d4-4c0d-a968-6e787a1f8204",
            "476aad1e-7a7f-473c-9d20-35665a5cbd4f",
            "f6e603f1-1a6d-4d32-a730-34b809cb9731",
            "bc86c9cd-3058-43ba-9972-141678675ac1",
            "afbb89a7-db5f-45fb-8af0-1bc5c5015709",
            "160d609e-ab08-4fce-bc1c-ea13321942ac",
            "e82ae690-a2d5-4d76-8d30-7c6e01e6022e",
            "d4ef921e-840b-4b48-9a90-ab6698bc7b31",
            "533b8f26-f74b-4e9c-9c59-50fc4b393b63",
            "c32f9321-a627-406d-a114-1f9c81aaafac",
            "3f25dc7b-b31c-4779-acc1-3871cc88a4e8"
    ));
}
