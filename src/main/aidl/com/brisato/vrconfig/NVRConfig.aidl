package com.brisato.vrconfig;

parcelable NVRConfig;
