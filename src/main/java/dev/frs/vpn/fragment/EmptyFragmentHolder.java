/*
 * Declares a final class with no members in the fragment package.
 */
package dev.frs.vpn.fragment;

public final class EmptyFragmentHolder {
}
