package com.company.product.libs.office365.services.sharepointOnline.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.model.SharePointTokenInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandIn;

class SharePointOnlineServiceTest {

  static final String TENANT = "7a1b2c3d-0000-4000-8000-00000000c0de";
  static final String APP = "5f3c1a2b-0000-4000-8000-0000000a9901";
  static final String ADMIN = "megan@contoso.onmicrosoft.com";
  static final String ADMIN_PASSWORD = "Megan-Admin-Pass-1";
  static final ExchangeGraphHostInfo BY_SECRET = new ExchangeGraphHostInfo(TENANT, APP, "sample-app-secret", null);

  static StandIn standIn;

  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = StandIn.shared();
  }

  static ExchangeGraphHostInfo byCertificate(String tenant) throws Exception {
    return new ExchangeGraphHostInfo(tenant, APP, null,
        new CertificateInfo("stand-in.p12", Files.readAllBytes(Path.of("stubs/stand-in.p12")), StandIn.KEYSTORE_PASSWORD));
  }

  @Test
  void signsInByPasswordOrByCertificate() throws Exception {
    SharePointTokenInfo tokenInfo = new SharePointOnlineHelper().login(ADMIN, ADMIN_PASSWORD, "contoso-my");
    assertTrue(tokenInfo.getAccessToken().getKey().startsWith("rtFa="));
    assertTrue(tokenInfo.getAccessToken().getValue().startsWith("FedAuth="));
    assertTrue(tokenInfo.getExpiryDate() > System.currentTimeMillis());

    new SharePointOnlineService(ADMIN, ADMIN_PASSWORD, "contoso", null, BY_SECRET);
    new SharePointOnlineService(null, null, "contoso", null, byCertificate(TENANT));
  }

  @Test
  void failedSignIns() throws Exception {
    SharePointOnlineServiceException mfa = assertThrows(SharePointOnlineServiceException.class,
        () -> new SharePointOnlineService("miriam@contoso.onmicrosoft.com", "Miriam-Pass-1", "contoso", null, BY_SECRET));
    assertEquals("EnabledMfaError", mfa.getCause().getMessage());
    assertNull(new SharePointOnlineHelper().login(ADMIN, "wrong", "contoso"));
    assertEquals("InvalidAuthenticationToken", assertThrows(SharePointOnlineServiceException.class,
        () -> new SharePointOnlineService(ADMIN, "wrong", "contoso", null, BY_SECRET)).getMessage());
    assertEquals("InvalidCertificateAuthenticationToken", assertThrows(SharePointOnlineServiceException.class,
        () -> new SharePointOnlineService(null, null, "contoso", null, byCertificate("fabrikam.onmicrosoft.com"))).getMessage());
  }
}
