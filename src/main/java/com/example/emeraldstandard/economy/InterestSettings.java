package com.example.emeraldstandard.economy;

/**
 * Savings interest: the yearly rate compounds once per whole period, on balances from the minimum
 * up to the maximum (-1 for no cap).
 */
public record InterestSettings(boolean enabled, double apyPercent, long compoundPeriodSeconds,
                               long minBalanceCents, long maxBalanceCents) {
}
