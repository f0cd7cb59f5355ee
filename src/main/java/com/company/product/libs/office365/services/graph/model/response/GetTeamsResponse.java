package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Team;

import java.util.Collections;
import java.util.List;

public class GetTeamsResponse {

    private final List<Team> teams;

    /**
     * Instantiates a new Get teams response.
     *
     * @param teams the teams
     */
    public GetTeamsResponse(List<Team> teams) {
        // Null becomes an immutable empty list, so getTotal never throws. In that case, adding to
        // the list from getTeams throws UnsupportedOperationException.
        this.teams = teams == null ? Collections.emptyList() : teams;
    }

    /**
     * Gets total.
     *
     * @return the total
     */
    public int getTotal(){
        return this.teams.size();
    }

    /**
     * Gets teams.
     *
     * @return the teams
     */
    public List<Team> getTeams() {
        return teams;
    }
}
