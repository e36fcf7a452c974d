package com.garsavan.internal.service

/**
 * Tells test users apart; the SDK calls none of its members yet.
 */
internal class TestUserChecker
