// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
