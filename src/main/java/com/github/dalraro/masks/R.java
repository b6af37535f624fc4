package com.github.dalraro.masks;

public final class R {

}
