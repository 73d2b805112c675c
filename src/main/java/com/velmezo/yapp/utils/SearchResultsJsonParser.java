/*
 * Turns a search response JSON, whose results sit in a "hits" array, into one of three lists:
 * events paired with a highlighted name, plain events carrying any matched geolocation, or
 * distinct category strings. Each method walks the hits in order, hands event building to one
 * shared EventoJsonParser, and skips entries that are not objects or that lack the fields it
 * needs. A null response or a missing "hits" array yields null, while an empty array yields an
 * empty list, so callers must handle both.
 */
package com.velmezo.yapp.utils;

import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.EventoJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsJsonParser {
    private EventoJsonParser eventoParser;

    public SearchResultsJsonParser() {
        this.eventoParser = new EventoJsonParser();
    }

    /**
     * A hit becomes a result only if it parses to an event and carries _highlightResult.Nombre as
     * an object; that object's value string is stored as the "Nombre" highlight.
     */
    public List<HighlightedResult<Event>> parseResults(JSONObject resultsJson) {
        if (resultsJson == null) {
            return null;
        }
        List<HighlightedResult<Event>> resultsEventos = new ArrayList<>();
        JSONArray hits = resultsJson.optJSONArray("hits");
        if (hits == null) {
            return null;
        }
        for (int i = 0, size = hits.length(); i < size; ++i) {
            JSONObject hit = hits.optJSONObject(i);
            if (hit == null) {
                continue;
            }
            // No geolocation is passed here, unlike in parseResultsE.
            Event evento = this.eventoParser.parse(hit, null);
            if (evento == null) {
                continue;
            }
            JSONObject _highlightResult = hit.optJSONObject("_highlightResult");
            if (_highlightResult == null) {
                continue;
            }
            JSONObject nombre = _highlightResult.optJSONObject("Nombre");
            if (nombre == null) {
                continue;
            }
            String nombreHighlighted = nombre.optString("value");
            if (nombreHighlighted == null) {
                continue;
            }
            HighlightedResult<Event> result = new HighlightedResult<>(evento);
            result.addHighlight("Nombre", new Highlight("Nombre", nombreHighlighted));
            resultsEventos.add(result);
        }
        return resultsEventos;
    }

    public List<Event> parseResultsE(JSONObject resultsJson) {
        if (resultsJson == null) {
            return null;
        }
        List<Event> resultsEventos = new ArrayList<>();
        JSONArray hits = resultsJson.optJSONArray("hits");
        if (hits == null) {
            return null;
        }
        for (int i = 0, size = hits.length(); i < size; ++i) {
            JSONObject hit = hits.optJSONObject(i);
            if (hit == null) {
                continue;
            }
            JSONObject _rankingInfo = hit.optJSONObject("_rankingInfo");
            // When _rankingInfo or its matchedGeoLocation is absent, the parser receives null, as
            // in parseResults.
            JSONObject matchedGeoLocation = (_rankingInfo != null) ? _rankingInfo.optJSONObject("matchedGeoLocation") : null;
            Event evento = this.eventoParser.parse(hit, matchedGeoLocation);
            if (evento == null) {
                continue;
            }
            resultsEventos.add(evento);
        }
        return resultsEventos;
    }

    /**
     * Keeps the first occurrence of each Categoria in hit order, so Teatro, Musica, Teatro gives
     * [Teatro, Musica].
     */
    public List<String> parseResultsCategories(JSONObject resultsJson) {
        if (resultsJson == null) {
            return null;
        }
        List<String> categorias = new ArrayList<>();
        JSONArray hits = resultsJson.optJSONArray("hits");
        if (hits == null) {
            return null;
        }
        for (int i = 0, size = hits.length(); i < size; ++i) {
            JSONObject hit = hits.optJSONObject(i);
            if (hit == null) {
                continue;
            }
            String categoryEvento = hit.optString("Categoria", null);
            // Skips missing categories, the literal text "null" and repeats; contains scans the
            // list linearly.
            if (categoryEvento == null || categoryEvento.equals("null") || categorias.contains(categoryEvento)) {
                continue;
            }
            categorias.add(categoryEvento);
        }
        return categorias;
    }
}
