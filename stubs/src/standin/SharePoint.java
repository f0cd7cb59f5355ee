/*
 * Stand-in for SharePoint Online's REST API (not Microsoft's code).
 */
package standin;

class SharePoint {

  private final StandIn standIn;

  SharePoint(StandIn standIn) {
    this.standIn = standIn;
  }

  StandIn.Answer handle(StandIn.Call call) {
    return StandIn.Answer.text(404, "text/plain", "not served: " + call.path());
  }
}
