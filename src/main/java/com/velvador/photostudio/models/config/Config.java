/*
 * Top-level shape of the parsed server config: categories, rules, effects, settings, tabs and
 * combo documents, each filled straight from the JSON.
 */
package com.velvador.photostudio.models.config;

import com.velvador.photostudio.client.CompositionAPI;

import java.util.ArrayList;

public class Config {
    public ArrayList<Category> categories;
    public Rules rules;
    public ArrayList<Effect> effects;
    public Settings settings;
    public ArrayList<Tab> tabs;
    public ArrayList<CompositionAPI.Doc> combos;
}
