/*
 * Gives callers article suggestions, search results and single articles by passing each request
 * straight to a CoreApiClient. getInstance builds that client on its first call from a
 * BeaconApiService made by its Factory. Later calls return the same repository, so every caller
 * shares one client.
 */
package com.melvinia.beacon;

import com.melvinia.beacon.internal.core.api.BeaconApiService;
import com.melvinia.beacon.internal.core.api.CoreApiClient;
import com.melvinia.beacon.internal.core.model.BeaconArticle;
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch;
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BeaconRepository {
  private static final String TAG = "BeaconRepository";

  private static BeaconRepository INSTANCE;
  private final CoreApiClient coreApiClient;

  private BeaconRepository(CoreApiClient coreApiClient) {
    this.coreApiClient = coreApiClient;
  }

  public static BeaconRepository getInstance() {
    // Only the first call builds the service and client; the repository it creates is then cached.
    if (INSTANCE == null) {
      BeaconApiService beaconApiService = BeaconApiService.Factory.create();
      CoreApiClient coreApiClient = new CoreApiClient(beaconApiService);
      INSTANCE = new BeaconRepository(coreApiClient);
    }
    return INSTANCE;
  }

  public List<BeaconArticleSuggestion> getSuggestions() {
    return coreApiClient.getSuggestions();
  }

  public List<BeaconArticleSearch> searchArticles(@NotNull String query) {
    // The query is forwarded unchanged, and the client's list is returned as is.
    return coreApiClient.searchArticles(query);
  }

  public BeaconArticle getArticleById(String articleId) {
    return coreApiClient.getArticleById(articleId);
  }
}
