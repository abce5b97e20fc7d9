/*
 * An empty Fragment subclass that adds no layout or behaviour of its own.
 */
package com.garrero.modules.main

import androidx.fragment.app.Fragment

class MainFragment : Fragment()
