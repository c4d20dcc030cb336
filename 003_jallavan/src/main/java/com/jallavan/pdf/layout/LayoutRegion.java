/*
 * Subtype of Region that adds no members of its own.
 */
package com.jallavan.pdf.layout;

interface LayoutRegion extends Region
{
}
