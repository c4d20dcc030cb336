package com.jallavan.pdf.layout;

/** A block whose children were found to form a table (see TableImpl for its rows). */
public interface Table extends Block {
}
